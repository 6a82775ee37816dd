/*
 * Shows the saved templates stored through LiteOrm in a grid and lets the user pick, delete, share
 * or edit them. Each cell shows the template name and a preview from TemplateJSONToBitmapLoader;
 * tapping a cell stores its path through MyConfig, writes a preview PNG and returns that file's
 * path as "bitmapPath" before finishing. Editing or defining a template opens
 * CustomizeMainActivity for a result, and any OK result re-queries the database into the grid. The
 * activity's list and the adapter's myList are one object, and each change posts to mHandler so
 * the title shows the current count.
 */
package com.dordenor.xiaodaomuyu.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.template.database.AppContext;
import com.dordenor.xiaodaomuyu.template.database.TemplateModel;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.dordenor.xiaodaomuyu.utils.WeChatShareUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateStoreActivity extends Activity {

    /**
     * Its listeners call the outer activity's setResult, finish and startActivityForResult, so it
     * works only as an inner class of this activity.
     */
    class MyTemplateListAdapter extends BaseAdapter {

        Context mContext;
        /**
         * Same object as the outer list field after construction and after setAdapterList, so a
         * removal here also changes the count in the title.
         */
        List<TemplateModel> myList;
        int resourceId;
        
        int []default_cover = {R.drawable.defualt_cover_1,R.drawable.default_cover_2,
                R.drawable.default_cover_3,R.drawable.default_cover_4};
        
        public   MyTemplateListAdapter(Context context, int resource,List<TemplateModel> objects) {
            mContext = context;
            resourceId = resource;
            myList = objects;
        }
        
        /**
         * Only swaps the reference; the caller must then call notifyDataSetChanged, as
         * onActivityResult does.
         */
        private void setAdapterList(List<TemplateModel> tempList) {
            myList = tempList;
        }

        @Override
        public int getCount() {
            return myList.size();
        }
        

        @Override
        public Object getItem(int arg0) {
            return myList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The position serves as the id, so ids shift when a row is deleted.
            return arg0;
        }
        
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new view gets a ViewHolder that stores itself as the view's tag, and a recycled
            // view hands it back through getTag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(resourceId, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            final TemplateModel model = (TemplateModel)getItem(position);
            
            final ImageView image = holder.backgroundImageView;
            holder.template_name.setText(model.getTemplateName());
            image.setTag(model.getTemplateName());
            // A recycled cell still holds the previous row's bitmap, so it is cleared before the
            // shared LIFO loader is asked for this template's preview.
            image.setImageBitmap(null);
            TemplateJSONToBitmapLoader.getInstance(TemplateJSONToBitmapLoader.mThreadCount,
                    TemplateJSONToBitmapLoader.Type.LIFO).loadImage(mContext,model,image);
            holder.viewGroup.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MyConfig.setDefaultCurrentModel(mContext, model.getTemplatePath());
                    // The bitmap already in the cell is used when present; otherwise the preview
                    // is decoded from the template's JSON file, so a tap before loading finishes
                    // still returns a preview.
                    Bitmap bitmap = getImageViewBitmap(image);
                    if (bitmap != null){
                        backToActivity(bitmap);
                    }
                    else{
                        backToActivity(initBitmapFromJSON(model));
                    }
                }
            });
            
            holder.del_template.setOnClickListener(new android.view.View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    // position was captured when the cell was bound, and remove(int) removes by
                    // index; notifyDataSetChanged rebinds the remaining cells so their listeners
                    // get the shifted positions. The row leaves the list first, then the database,
                    // and mHandler refreshes the count.
                    myList.remove(position);
                    AppContext.getLiteOrm().delete(model);
                    MyTemplateListAdapter.this.notifyDataSetChanged();
                    Toast.makeText(mContext, getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessage(0);
                }
            });
            
            holder.share_template.setOnClickListener(new android.view.View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    Bitmap bitmap = getImageViewBitmap(image);
                    shareTemplate(model,bitmap);
                }
            });
            
            holder.edit_template.setOnClickListener(new android.view.View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(TemplateStoreActivity.this,
                            CustomizeMainActivity.class);
                    intent.putExtra("ACTIVITY_TAG", "TEMPLATE_STORE");
                    // Id, name and path let CustomizeMainActivity open this template; an OK result
                    // triggers a fresh query in onActivityResult.
                    intent.putExtra("MODEL_ID",model.getId());
                    intent.putExtra("MODEL_NAME",model.getTemplateName());
                    intent.putExtra("MODEL_PATH",model.getTemplatePath());
                    startActivityForResult(intent, BACK_FROM_CUSTOMIZE);
                }
            });
            return convertView;
        }

        /**
         * bitmap is whatever the cell currently shows and may be null if its preview has not
         * loaded yet.
         */
        public void shareTemplate(final TemplateModel model,final Bitmap bitmap){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setItems(R.array.share_template,new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleOptionItemSelected(which,model,bitmap);
                }
            });
            dialogBuilder.show();
        }
        
        private void handleOptionItemSelected(int item,TemplateModel model,Bitmap bitmap) {
            // item is the index within R.array.share_template: 0 shares the image, 1 shares the
            // JSON file, and any other index does nothing.
            switch (item) {
                case 0:
                    shareBitmap(bitmap);
                    break;
                case 1:
                    shareJson(model);
                    break;
            }
        }
        
        private void shareJson(TemplateModel model) {
            // The template file itself is shared; a path that no longer exists gives an error
            // toast.
            File templateFile = new File(model.getTemplatePath());
            if (templateFile.exists()){
                WeChatShareUtil.shareFile(TemplateStoreActivity.this, templateFile);
            }
            else{
                Toast.makeText(mContext, "Error!", Toast.LENGTH_SHORT).show();
            }
        }

        private void shareBitmap(Bitmap bitmap) {
            // The bitmap is written to a temp file first so the share dialog gets both the bitmap
            // and a file Uri; a failed save gives a toast instead.
            String imagePath = saveTempShareBitmap(bitmap);
            if (imagePath != null){
                File file = new File(imagePath);
                Uri uri = Uri.fromFile(file);
                WeChatShareUtil.showShareDialog(TemplateStoreActivity.this, 
                        getResources().getString(R.string.share_recomment),bitmap,uri);
            }
            else{
                Toast.makeText(mContext, "Error!", Toast.LENGTH_SHORT).show();
            }
          
        }
        
        private String saveTempShareBitmap(Bitmap bitmap) {
            // The name is fixed, so each share overwrites TempShare.png in ImageTempPath; null is
            // returned when saveImgsAndOut reports failure.
            boolean tag = ImageUtil.saveImgsAndOut(bitmap, AllConstanceData.ImageTempPath, "TempShare.png");
            String imgPath = null;
            if (tag){
                imgPath =  AllConstanceData.ImageTempPath + File.separator + "TempShare.png";
            }
            return imgPath;
        }
        
        public Bitmap getImageViewBitmap(ImageView image) {
            // the preview may not be loaded yet
            if (!(image.getDrawable() instanceof BitmapDrawable)) {
                return null;
            }
            Bitmap bitmap = ((BitmapDrawable)image.getDrawable()).getBitmap();
            return bitmap;
        }

        
        class ViewHolder {
            TextView template_name;
            ImageView backgroundImageView;
            TextView share_template;
            TextView del_template;
            TextView edit_template;
            ViewGroup viewGroup;
            public ViewHolder(View v){
                viewGroup = (ViewGroup) v.findViewById(R.id.vg_item);
                template_name = (TextView) v.findViewById(R.id.tv_name);
                share_template = (TextView) v.findViewById(R.id.share_template);
                edit_template = (TextView) v.findViewById(R.id.edit_template);
                del_template = (TextView) v.findViewById(R.id.delete_template);
                backgroundImageView = (ImageView)v.findViewById(R.id.background_img);
                v.setTag(this);
            }
        }
        
        /**
         * Joins the lines without separators, which keeps JSON valid since line breaks there are
         * only whitespace; bytes are read with the platform default charset. Any exception is
         * swallowed and the text read so far, possibly empty, is returned.
         */
        private String readFile(String fileName, Context context) {
            // Read the file
            StringBuilder returnString = new StringBuilder();
            InputStream fIn = null;
            InputStreamReader isr = null;
            BufferedReader input = null;
            try {
                fIn = new FileInputStream(new File(fileName));
                isr = new InputStreamReader(fIn);
                input = new BufferedReader(isr);
                String line = "";
                while ((line = input.readLine()) != null) {
                    returnString.append(line);
                }
            } catch (Exception e) {
                e.getMessage();
            } finally {
                try {
                    if (isr != null)
                        isr.close();
                    if (fIn != null)
                        fIn.close();
                    if (input != null)
                        input.close();
                } catch (Exception e2) {
                    e2.getMessage();
                }
            }
            return returnString.toString();
        }
        
        
        private Bitmap initBitmapFromJSON(TemplateModel model){

            Bitmap bitmap = null;
            JSONObject proj = null;
            try {
                // An empty or unreadable file makes the JSONObject constructor throw, leaving proj
                // null so the method returns null.
                proj = new JSONObject(readFile(model.getTemplatePath() , mContext));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            if (proj != null) {
                String data;
                try {
                    // getString throws JSONException when "preview" is missing, which is caught
                    // below and leaves the result null.
                    data = proj.getString("preview");
                    if (data != null) {
                        // Flag 0 is Base64.DEFAULT; decodeStream returns null when the bytes are
                        // not an image.
                        InputStream stream = new ByteArrayInputStream(Base64.decode(data, 0));
                        bitmap = BitmapFactory.decodeStream(stream);
                        
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("Json2View", "Could not load valid json file");
            }
            
            return bitmap;
        }
        
        /**
         * Writes a PNG (quality 100, which PNG ignores) to TemplatePath/template.png, replacing
         * the previous one; returns null for a null bitmap or a failed write.
         */
        public String saveScreenshot (Bitmap b){
            if (b == null) {
                return null;
            }
            String path = AllConstanceData.TemplatePath + "/template.png";
            FileOutputStream fos;

            File file = new File (path);
            try {
                fos = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                return path;
            } catch (FileNotFoundException e) {
                Log.e("Panel", "FileNotFoundException", e);
            } catch (IOException e) {
                Log.e("Panel", "IOEception", e);
            }
            return null;
        }
        private void backToActivity(Bitmap previewBitmap) {
            Intent data = new Intent();
            // The path is null when saving failed, and the result is still RESULT_OK with a null
            // "bitmapPath".
            String path = saveScreenshot(previewBitmap);
            data.putExtra("bitmapPath",path);
            setResult(RESULT_OK, data);
            finish();
        }
    }
    
    private Button mBackTemplateButton;
    private Button mDefineTemplateButton;
    private GridView listView;
    private TextView mTitleTextView;
    
    private MyTemplateListAdapter listAdapter;
    /**
     * Raw list filled by the LiteOrm query in onCreate and replaced on each OK result; shared with
     * the adapter.
     */
    private List list = new ArrayList<>();
    
    /**
     * Request code for CustomizeMainActivity; onActivityResult does not compare it and reloads on
     * any OK result.
     */
    private int BACK_FROM_CUSTOMIZE = 11;
    
    /**
     * Any message refreshes the title whatever its what value; the Handler belongs to the main
     * thread's looper, so the update runs after the current click or setup finishes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTilteTextView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_store);
        
        listView = (GridView)findViewById(R.id.listTemplateView);
        mTitleTextView = (TextView)findViewById(R.id.input_title);
        // Loads every TemplateModel row; this list object is the one handed to the adapter.
        list = AppContext.getLiteOrm().query(TemplateModel.class);
        listAdapter = new MyTemplateListAdapter(this, R.layout.layout_template_item, list);
        listView.setAdapter(listAdapter);
        
        mBackTemplateButton = (Button)findViewById(R.id.back_template);
        mDefineTemplateButton = (Button)findViewById(R.id.defineTemplate);
        mBackTemplateButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        
        mDefineTemplateButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(TemplateStoreActivity.this,
                        CustomizeMainActivity.class);
                intent.putExtra("ACTIVITY_TAG", "TEMPLATE_STORE");
                startActivityForResult(intent, BACK_FROM_CUSTOMIZE);
            }
        });
        
        // Sets the initial count once the views exist.
        mHandler.sendEmptyMessage(0);
    }
    
    private void updateTilteTextView() {
        if (list != null){
            if (list.size() > 0){
                // With three templates the title reads the exit_template text followed by "(3)";
                // an empty list shows the text alone, and a null list leaves the title unchanged.
                mTitleTextView.setText(getResources().getString(R.string.exit_template) +"(" + list.size()+")");
            } else {
                mTitleTextView.setText(getResources().getString(R.string.exit_template));
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            // The query yields a new list object, so both the activity and the adapter are pointed
            // at it to keep the title count and the grid in step.
            list = AppContext.getLiteOrm().query(TemplateModel.class);
            listAdapter.setAdapterList(list);
            listAdapter.notifyDataSetChanged();
            mHandler.sendEmptyMessage(0);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
