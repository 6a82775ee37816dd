/*
 * Edits watermark text. The screen opens with the "text" extra from its intent. Save stores
 * non-empty input as the default watermark text through MyConfig, returns it in a result intent,
 * passes it to the static LongWordInterface if one is set, and finishes. Back finishes without
 * saving, and Clear only empties the field.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

public class WordInputActivity extends Activity implements View.OnClickListener{
	
	private EditText mLongEditText;
	private Button mBackButton,mSureButton,mClearButton;
	/**
	 * Static, so a listener registered through setLongWordInterface is used by every later
	 * instance until it is replaced.
	 */
	private static LongWordInterface longWordInterface = null;
	
	public static void setLongWordInterface(LongWordInterface myInterface) {
		longWordInterface = myInterface;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		setContentView(R.layout.activity_word_input);
		mLongEditText = (EditText) findViewById(R.id.long_et);
		mBackButton = (Button) findViewById(R.id.back_long_word);
		mSureButton = (Button) findViewById(R.id.save_long_word);
		mClearButton = (Button) findViewById(R.id.clear_long_word);
		
		mBackButton.setOnClickListener(this);
		mSureButton.setOnClickListener(this);
		mClearButton.setOnClickListener(this);
		
		Intent intent = getIntent();
		if (intent != null) {
			String mWaterString = intent.getStringExtra("text");
			if (mWaterString != null) {
				mLongEditText.setText(mWaterString);
				// Places the cursor after the existing text.
				mLongEditText.setSelection(mWaterString.length());
			}
		}
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save_long_word) {
			Intent intent = new Intent();
			String inputString = mLongEditText.getText().toString();
			L.l("==========inpuString:"+inputString);
			
			// Empty input keeps the screen open and shows a toast instead of saving.
			if (!inputString.isEmpty() && inputString != null) {
				intent.putExtra("text", inputString);
				MyConfig.setDefaultWatermarkTex(this, inputString);
				// Result code 0 with the text under the "text" key, the same key read from the
				// incoming intent.
				setResult(0, intent);
				L.l("=======finish=======");
				if (longWordInterface != null) {
					longWordInterface.onFinish(inputString);
				}
				finish();
			}else {
				Toast.makeText(this, getResources().getString(R.string.please_input_word), Toast.LENGTH_SHORT).show();
			}
		}else if (v.getId() == R.id.back_long_word) {
			finish();
		}else if (v.getId() == R.id.clear_long_word) {
			mLongEditText.setText("");
		}
		
	}
	
	public interface LongWordInterface {
		void onFinish(String inputString);
	}
}
