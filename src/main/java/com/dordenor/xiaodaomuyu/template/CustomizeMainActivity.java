/*
 * Lets the user build a watermark from text views and images on a CustomImgContainer, then save it
 * as a JSON template or apply it. onCreate reads the launching intent to set FROM_ACTIVITY, the
 * origin of this session, and may fill the container from a template file or database row through
 * initViewFromJSON and DynamicView. Text and images are edited in SecondActivity and the media
 * picker; their results come back in onActivityResult, and addToContainer places new views. On
 * confirm, one of three AsyncTasks snapshots the container into a cropped preview bitmap and
 * serializes each child with getViewInfo. It then either stores the JSON in the LiteOrm database
 * or writes it and returns the preview path to the caller. The tasks share the mDialog progress
 * dialog, and its cancel listener cancels the task held in saveAsyncTask.
 */
package com.dordenor.xiaodaomuyu.template;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.TemplateManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.template.database.AppContext;
import com.dordenor.xiaodaomuyu.template.database.TemplateModel;
import com.dordenor.xiaodaomuyu.template.json2view.DynamicView;
import com.dordenor.xiaodaomuyu.template.model.ViewLeftTopRightBottomRealPoint;
import com.dordenor.xiaodaomuyu.template.utils.ImagePickHelper;
import com.dordenor.xiaodaomuyu.template.utils.MathUtils;
import com.dordenor.xiaodaomuyu.template.view.CustomImgContainer;
import com.dordenor.xiaodaomuyu.template.view.TemplateTextView;
import com.dordenor.xiaodaomuyu.template.view2json.FileUtils;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.MyCatchException;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.dordenor.xiaodaomuyu.utils.MyTimeUtils;
import com.dordenor.xiaodaomuyu.utils.MyUriUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * 自定义水印主界面
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CustomizeMainActivity extends MyCatchException implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so each must
     * stay distinct.
     */
    private static final int REQUEST_CODE_TEXT_UPDATE = 99;
    private static final int REQUEST_CODE_TEXT_NEW = 100;
    private static final int REQUEST_CODE_MEDIA_PICK = 101;
    private static final int REQUEST_CODE_MEDIA_UPDATE = 102;
    private static final int REQUEST_CODE_IMPORT_TEMPLATE = 103;
    private static final int REQUEST_CODE_IMPORT_STICKER = 104;

    /**
     * Extra keys read in onActivityResult from the import results; the activities that return them
     * must use the same keys.
     */
    public static final String EXTRA_TEMPLATE_ID = "template_id";
    public static final String EXTRA_STICKER_RES_ID = "sticker_res_id";

    CustomImgContainer container;
    Button btnConfirm;
    Button btnAddTextView;
    Button btnAddImageView;
    Button btnBackCustomize;
    /**
     * The text view whose edit was last requested; REQUEST_CODE_TEXT_UPDATE results are applied to
     * it.
     */
    TemplateTextView currentTextView;
    /**
     * Built in initListeners and attached to text and image children; a tap opens the text editor
     * or the image picker for that view.
     */
    View.OnClickListener textOnClickListener;
    View.OnClickListener imageOnClickListener;

    /**
     * The last save task started, kept so the progress dialog's cancel listener can cancel it.
     */
    private AsyncTask saveAsyncTask;
    TextView modelTitleName;
    float scale = 1;
    // 当前被点击的控件
    ImageView currentImageView = null;
    /**
     * Origin tags compared case-insensitively with FROM_ACTIVITY; they decide how loading, back
     * navigation and confirm behave.
     */
    private static String TEMPLATE_STORE = "TEMPLATE_STORE"; // 保存和更新
    private static String TEMPLATE_Other = "TEMPLATE_STORE"; // 保存和更新
    private static String TEMPLATE_UPDATE = "TEMPLATE_UPDATE"; // 当前水印可以加水印也可以更新
    private static String TEMPLATE = "TEMPLATE"; // 判断其他activity跳转过来的Activity标识
    /**
     * Set in loadDefaultTemplate from the intent action or the "ACTIVITY_TAG" extra; it can become
     * null when that extra is absent, and every equalsIgnoreCase check then finds no match.
     */
    private String FROM_ACTIVITY = "";
    /**
     * Database id of the template being edited; -1 means a new template, so confirm asks for a
     * name and SaveAsyncTask inserts instead of updating.
     */
    private int FROM_MODEL_ID = -1;
    /**
     * Arrives with MODEL_ID from the store and is reused on update, so the updated row keeps its
     * original name.
     */
    private String FROM_MODEL_NAME = "";
    private String FROM_MODEL_PATH = "";
    /**
     * Snapshot filled by getParameters when the save button is pressed.
     */
    private List<Paramters> listParam;

    /**
     * Last media picker result; each use reads it right after it is assigned.
     */
    private List<MediaItem> mMediaSelectedList;

    /**
     * Looks up the views; must run after setContentView and before any code that touches
     * container, btnConfirm or modelTitleName.
     */
    private void init() {
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnAddTextView = (Button) findViewById(R.id.btnAddTextView);
        btnAddImageView = (Button) findViewById(R.id.btnAddImageView);
        btnBackCustomize = (Button) findViewById(R.id.back_customize);
        container = (CustomImgContainer) findViewById(R.id.container);
        modelTitleName = (TextView) findViewById(R.id.model_title_name);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs this activity, which as a MyCatchException is a
        // Thread.UncaughtExceptionHandler, as the handler for uncaught exceptions on every thread
        // that has none of its own.
        Thread.setDefaultUncaughtExceptionHandler(this);
        setContentView(R.layout.activity_customize_main);

        // init must come before loading, because loadDefaultTemplate writes to container,
        // btnConfirm and modelTitleName.
        init();
        // 加载默认的模板
        loadDefaultTemplate();
        // Listeners are set last; views loaded from JSON get this activity as their listener
        // instead and are rebound in onClick's default branch.
        initListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed here; every other key goes to the superclass.
        boolean handled = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Opened from a template file: returns RESULT_OK with an intent naming
            // TemplateStoreActivity before finishing.
            if (TEMPLATE_Other.equalsIgnoreCase(FROM_ACTIVITY)) {
                // 当前是从系统文件查看器过来的，直接跳转到模板商店
                Intent data = new Intent(this, TemplateStoreActivity.class);
                setResult(RESULT_OK, data);
                finish();
            } else {
                if (TEMPLATE_STORE.equalsIgnoreCase(FROM_ACTIVITY)) {
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                }
                finish();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Reads the launching intent and sets both the initial content and FROM_ACTIVITY, which later
     * selects the save path in onClick.
     */
    private void loadDefaultTemplate() {
        Intent intent = getIntent();
        if (intent != null) {
            // A VIEW action means the app was opened on a template file; it is treated as a
            // template with no database id.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                // 当前是从系统管理器过来
                FROM_ACTIVITY = TEMPLATE_Other;
                FROM_MODEL_ID = -1;
                Uri uri = getIntent().getData();
                if (uri != null) {
                    try {
                        // The content Uri is resolved to a filesystem path, and Uri.decode turns
                        // escapes such as "%20" into characters so the file can be opened; any
                        // failure shows a parse-error toast instead of crashing.
                        String pathString = MyUriUtils.getPathBellowKITKAT_FromUri(this, uri, getIntent());
                        pathString = Uri.decode(pathString);
                        initViewFromJsonByPath(pathString);
                    } catch (Exception e) {
                        Toast.makeText(this, "文件内容错误，无法解析！", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Otherwise the caller names its origin in the "ACTIVITY_TAG" extra.
                FROM_ACTIVITY = intent.getStringExtra("ACTIVITY_TAG");
                if (TEMPLATE_STORE.equalsIgnoreCase(FROM_ACTIVITY)) {
                    // 当前是已经下载的水印可以被编辑
                    FROM_MODEL_ID = intent.getIntExtra("MODEL_ID", -1);
                    FROM_MODEL_NAME = intent.getStringExtra("MODEL_NAME");
                    FROM_MODEL_PATH = intent.getStringExtra("MODEL_PATH");
                    // Without a valid MODEL_ID the editor starts empty and keeps its default
                    // labels; confirming later asks for a name and inserts a new row.
                    if (FROM_MODEL_ID != -1) {
                        initViewFromJsonById(FROM_MODEL_ID);
                        btnConfirm.setText(getResources().getString(R.string.update_template));// 更新模板
                        modelTitleName.setText(getResources().getString(R.string.edit_template)); // 编辑水印
                    }
                } else if (TEMPLATE.equalsIgnoreCase(FROM_ACTIVITY)) {
                    // A template chosen for applying: confirm will run
                    // SaveCurrentTemplateAsyncTask and return a watermark image.
                    String path = intent.getStringExtra("TEMPLATE_PATH");
                    initViewFromJsonByPath(path);
                    btnConfirm.setText(getResources().getString(R.string.use_template)); // 使用模板
                    FROM_ACTIVITY = TEMPLATE;
                } else {
                    // 当前的默认水印，如果文件不存在或者文件内容为空则不加载,也能加水印也能保存当前水印
                    File file = new File(MyConfig.getDefaultWatermarkCurrentModel(this));
                    // An empty or missing current-watermark file leaves the container empty and
                    // only shows a hint, and FROM_ACTIVITY keeps the extra's value.
                    if (file.length() > 0 && file.exists()) {
                        initViewFromJsonByPath(MyConfig.getDefaultWatermarkCurrentModel(this));
                        // Neither named branch in onClick matches TEMPLATE_UPDATE, so confirm
                        // writes back through SaveCurrentModelAsyncTask.
                        FROM_ACTIVITY = TEMPLATE_UPDATE;
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.template_no_download), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Wires the four buttons to this activity's onClick and builds the listeners that edit
     * existing children.
     */
    private void initListeners() {
        btnConfirm.setOnClickListener(this);
        btnAddTextView.setOnClickListener(this);
        btnAddImageView.setOnClickListener(this);
        btnBackCustomize.setOnClickListener(this);

        textOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembering the tapped view lets the text result from SecondActivity be applied
                // to it in onActivityResult.
                currentTextView = (TemplateTextView) v;
                gotoSetText(currentTextView, REQUEST_CODE_TEXT_UPDATE);

            }
        };
        imageOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image later replaces this view's content via updateImages.
                currentImageView = (ImageView) v;
                doUpdateImage();
            }
        };

    }

    /**
     * Adds a new child at wrap_content size, hidden until placed, then after a delay moves it to a
     * random spot inside the container and selects it.
     */
    private void addToContainer(final View v) {
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(lp);
        // Kept invisible so the view does not show at the container's top-left before its margins
        // are set.
        v.setVisibility(View.INVISIBLE);
        container.addView(v);
        // must be greater than zero time
        int mDelayed = 100;
        // while it is a imageView
        if (v instanceof ImageView) {
            // ImageViews wait 300 ms before the first check, text views 100 ms.
            mDelayed = 300;
        }
        // View.postDelayed runs the runnable on the UI thread; it then polls the height in 100 ms
        // steps for up to 1000 ms more.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean tag = false;
                boolean timeOut = false;
                int MaxTime = 1000;
                int currentTime = 0;
                while (!tag && !timeOut) {
                    if (v.getHeight() > 0) {
                        tag = true;
                    } else {
                        if (currentTime < MaxTime) {
                            SystemClock.sleep(100);
                            currentTime += 100;
                        } else {
                            timeOut = true;
                        }
                    }
                }
                // Only a measured view is repositioned; after a timeout it is still shown, at its
                // default position.
                if (tag) {
                    adjustMargin(v);
                }
                // make show
                v.setVisibility(View.VISIBLE);
                // addView appends, so index getChildCount() - 1 is the view just added.
                container.setIsEditMode(true);
                container.setSelectedIndex(container.getChildCount() - 1);
            }
        }, mDelayed);

    }

    /**
     * Replaces the layout params with fresh wrap_content params that carry random margins.
     */
    private void adjustMargin(View v) {
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp = setMargins(v, lp);
        v.setLayoutParams(lp);
    }

    /**
     * Picks random margins so the view lands at a random position fully inside the container.
     */
    private ViewGroup.MarginLayoutParams setMargins(View v, ViewGroup.MarginLayoutParams lp) {
        int MaxWidth = container.getWidth();
        int MaxHeight = container.getHeight();
        int viewWidth = v.getMeasuredWidth();
        int viewHeight = v.getMeasuredHeight();
        // nextInt needs a positive bound, which the strict comparisons guarantee; a view at least
        // as large as the container in either direction keeps zero margins.
        if (viewWidth < MaxWidth && viewHeight < MaxHeight) {
            int marginHorizontal = MaxWidth - viewWidth;
            int marginVertical = MaxHeight - viewHeight;
            // Example: a 1000 px wide container and a 300 px view give marginHorizontal 700; a
            // draw of 250 gives a left margin of 250 and a right margin of 450, so the two margins
            // always add up to the free space.
            int randomHorizontal = new Random().nextInt(marginHorizontal);
            int randomVertical = new Random().nextInt(marginVertical);
            lp.setMargins(randomHorizontal, randomVertical, marginHorizontal - randomHorizontal, marginVertical
                    - randomVertical);
        }
        return lp;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_TEXT_NEW) {
                String text = data.getStringExtra("text");
                String fontPath = data.getStringExtra("fontPath");
                // A missing color extra gives 0, a fully transparent color.
                int wordColor = data.getIntExtra("color", 0);
                // Empty text creates no view.
                if (!TextUtils.isEmpty(text)) {
                    TemplateTextView textView = new TemplateTextView(this);
                    textView.setText(text);
                    textView.setMyTypeface(fontPath);
                    textView.setTextColor(wordColor);
                    textView.setOnClickListener(textOnClickListener);
                    addToContainer(textView);
                }

            } else if (requestCode == REQUEST_CODE_TEXT_UPDATE) {
                String text = data.getStringExtra("text");
                String fontPath = data.getStringExtra("fontPath");
                int wordColor = data.getIntExtra("color", 0);
                if (currentTextView != null) {
                    // Width and height go back to wrap_content so the view resizes to the new text
                    // instead of keeping its previous size.
                    ViewGroup.LayoutParams lp = currentTextView.getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT; // reset width
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; // reset height
                    currentTextView.setLayoutParams(lp);
                    currentTextView.setText(text);
                    currentTextView.setTextColor(wordColor);
                    currentTextView.setMyTypeface(fontPath);
                }

            } else if (requestCode == REQUEST_CODE_MEDIA_PICK) {
                // Each selected item becomes a new ImageView.
                mMediaSelectedList = MediaPickerActivity.getMediaItemSelected(data);
                if (mMediaSelectedList != null) {
                    for (MediaItem mediaItem : mMediaSelectedList) {
                        addImages(mediaItem);
                    }
                }

            } else if (requestCode == REQUEST_CODE_MEDIA_UPDATE) {
                mMediaSelectedList = MediaPickerActivity.getMediaItemSelected(data);
                if (mMediaSelectedList != null) {
                    // All selected items are loaded into the same currentImageView.
                    for (MediaItem mediaItem : mMediaSelectedList) {
                        updateImages(mediaItem, currentImageView);
                    }
                }

            } else if (requestCode == REQUEST_CODE_IMPORT_TEMPLATE) {
                // 导入模板
                int id = data.getIntExtra(EXTRA_TEMPLATE_ID, 0);
                // If no row has this id, the container stays unchanged; a found template replaces
                // all children.
                initViewFromJsonById(id);
            } else if (requestCode == REQUEST_CODE_IMPORT_STICKER) {
                // 导入饰品
                int resId = data.getIntExtra(EXTRA_STICKER_RES_ID, 0);
                // The sticker is a drawable resource id; it joins the container like a picked
                // image and shares its tap listener.
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(resId);
                imageView.setOnClickListener(imageOnClickListener);
                addToContainer(imageView);
            }
        }
    }

    /**
     * 
     * 描述：对话输入框-用于提示用户输入要保存的模板名称
     */
    private void showDialog() {
        // Asks for a template name on a first save; an empty name closes the dialog without
        // saving.
        final EditText inputText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.input_file_name)).setIcon(android.R.drawable.ic_dialog_info)
                .setView(inputText).setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String input = inputText.getText().toString();
                if (!TextUtils.isEmpty(input)) {
                    // The name becomes params[0] of SaveAsyncTask, which uses it as the file name
                    // prefix and as the stored template name.
                    saveAsyncTask = new SaveAsyncTask(CustomizeMainActivity.this).execute(input);
                }
            }
        });
        builder.show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses and clears any progress dialog still held when the activity resumes.
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }

    /**
     * Progress dialog shared by all three save tasks; each creates it in onPreExecute and
     * dismisses and nulls it in onPostExecute.
     */
    ProgressDialog mDialog;

    /**
     * Opens SecondActivity with the current text and, for a TemplateTextView, its font path and
     * color; the result returns under Tag, which decides between creating and updating a view.
     */
    private void gotoSetText(View v, int Tag) {

        Intent intent = new Intent(this, SecondActivity.class);
        if (v instanceof TemplateTextView) {
            intent.putExtra("fontPath", ((TemplateTextView) v).getTypefacePath());
            intent.putExtra("color", ((TemplateTextView) v).getCurrentTextColor());
        }
        // For the add-text button this is the button's own label, and no font or color is passed.
        intent.putExtra("text", ((TextView) v).getText().toString());
        startActivityForResult(intent, Tag);
    }

    /**
     * Renders the container into a bitmap cropped to the area covered by its children; the drawing
     * cache is turned on only for the capture.
     */
    private Bitmap convertView2Bitmap() {
        container.setDrawingCacheEnabled(true); // 必须在截图前增加此语句
        Bitmap bitmap = ImageUtil.convertViewToBitmap(container); // 截图
        bitmap = cropView(container, bitmap); // 裁剪
        container.setDrawingCacheEnabled(false); // 缓存清除 一般最后需要清理cache
        // small scales by 1, so the returned bitmap has the cropped size.
        return small(bitmap);
    }

    /**
     * Serializes the container and each child via getViewInfo, adds the preview as Base64 and the
     * screen size, and writes the JSON to dir/jsonFileName. Returns the path from
     * FileUtils.saveStr2File, or null when building the JSON throws.
     */
    private String convertView2Json(String dir, String jsonFileName, Bitmap previewBitmap) {
        String s = null;
        try {
            // The container itself is described with index 0; its children follow under "views" in
            // child order, which is also their drawing order.
            JSONObject superJson = getViewInfo(container, false, 0);
            JSONArray array = new JSONArray();
            if (container.getChildCount() > 0) {
                for (int i = 0; i < container.getChildCount(); i++) {
                    View v = container.getChildAt(i);
                    JSONObject childJ = getViewInfo(v, false, i);
                    array.put(childJ);
                }
            }
            superJson.put("views", array);
            String base64str = bitmapToBase64(previewBitmap);
            superJson.put("preview", base64str);
            // Sizes and margins in the file are raw pixel values, so the saving device's screen
            // size is stored with them.
            superJson.put("phone_width", MyConfig.getScreenWidth(this));
            superJson.put("phone_height", MyConfig.getScreenHeight(this));

            s = FileUtils.saveStr2File(superJson.toString(), dir, jsonFileName);
        } catch (JSONException e) {
            e.printStackTrace();
            s = null;
        }
        return s;

    }

    /**
     * Applies a 1:1 scale through Bitmap.createBitmap with filtering; width and height stay the
     * same.
     */
    private static Bitmap small(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(1, 1);
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }

    /**
     * Bounds built up by calculateChildBounds; the start values act as plus and minus infinity so
     * the first corner replaces them, and cropView resets them before each use.
     */
    private float minX = 100000.0f;
    private float maxX = -1.0f;
    private float minY = 100000.0f;
    private float maxY = -1.0f;

    // 裁剪
    private Bitmap cropView(ViewGroup view, Bitmap originalBitmap) {

        // Reset because the fields still hold the previous crop's bounds.
        minX = 100000.0f;
        maxX = -1.0f;
        minY = 100000.0f;
        maxY = -1.0f;

        calculateChildBounds(view);

        // Example: corners spanning x 40 to 300 and y 20 to 180 crop a 260 by 160 region at (40,
        // 20). Saves only start with at least one child, so the start values are always replaced
        // before this point.
        return Bitmap.createBitmap(originalBitmap, (int) minX, (int) minY, (int) (maxX - minX), (int) (maxY - minY),
                null, false);
    }

    /**
     * Widens the bounds to cover all four corner points MathUtils.calculateViewRealPoint reports
     * for each child, then clamps them to the container.
     */
    private void calculateChildBounds(ViewGroup view) {
        if (view.getChildCount() >= 0) {
            for (int i = 0; i < view.getChildCount(); i++) {
                View children = view.getChildAt(i);
                ViewLeftTopRightBottomRealPoint realPoint = MathUtils.calculateViewRealPoint(children);
                if (minX > realPoint.left_top.x) {
                    minX = realPoint.left_top.x;
                }
                if (minX > realPoint.left_bottom.x) {
                    minX = realPoint.left_bottom.x;
                }
                if (minX > realPoint.right_top.x) {
                    minX = realPoint.right_top.x;
                }
                if (minX > realPoint.right_bottom.x) {
                    minX = realPoint.right_bottom.x;
                }

                if (maxX < realPoint.left_top.x) {
                    maxX = realPoint.left_top.x;
                }
                if (maxX < realPoint.left_bottom.x) {
                    maxX = realPoint.left_bottom.x;
                }
                if (maxX < realPoint.right_top.x) {
                    maxX = realPoint.right_top.x;
                }
                if (maxX < realPoint.right_bottom.x) {
                    maxX = realPoint.right_bottom.x;
                }

                if (minY > realPoint.left_top.y) {
                    minY = realPoint.left_top.y;
                }
                if (minY > realPoint.left_bottom.y) {
                    minY = realPoint.left_bottom.y;
                }
                if (minY > realPoint.right_top.y) {
                    minY = realPoint.right_top.y;
                }
                if (minY > realPoint.right_bottom.y) {
                    minY = realPoint.right_bottom.y;
                }

                if (maxY < realPoint.left_top.y) {
                    maxY = realPoint.left_top.y;
                }
                if (maxY < realPoint.left_bottom.y) {
                    maxY = realPoint.left_bottom.y;
                }
                if (maxY < realPoint.right_top.y) {
                    maxY = realPoint.right_top.y;
                }
                if (maxY < realPoint.right_bottom.y) {
                    maxY = realPoint.right_bottom.y;
                }
            }

            // Clamping keeps the crop inside the bitmap when a child sticks out past an edge; for
            // example a maxX of 1100 in a 1000 px container becomes 1000.
            if (minX < 0.00f) {
                minX = 0.00f;
            }
            if (maxX > view.getWidth()) {
                maxX = view.getWidth();
            }
            if (minY < 0.00f) {
                minY = 0.00f;
            }
            if (maxY > view.getHeight()) {
                maxY = view.getHeight();
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by id; any other view that reaches here is a child loaded from JSON.
        switch (v.getId()) {
            case R.id.save:
                // Leaves edit mode, then records each child's position and matrix.
                container.setIsEditMode(false);
                getParameters();
                Toast.makeText(this, getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                break;
            case R.id.btnConfirm: // 保存并结束
                // Edit mode is switched off before the save task captures the container.
                container.setIsEditMode(false);
                // An empty container is never saved, which also guarantees the crop has a child to
                // measure.
                if (container.getChildCount() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.add_none), Toast.LENGTH_SHORT).show();
                } else {

                    if (TEMPLATE_STORE.equalsIgnoreCase(FROM_ACTIVITY)) {

                        if (FROM_MODEL_ID == -1) {
                            // 当前是新建水印，第一次保存
                            showDialog();
                        } else {
                            // 当前是更新水印
                            saveAsyncTask = new SaveAsyncTask(this).execute();
                        }
                    } else if (TEMPLATE.equalsIgnoreCase(FROM_ACTIVITY)) {
                        // 当前是加水印操作，需要将水印加载到一个新的view中，并且保存到图片中
                        saveAsyncTask = new SaveCurrentTemplateAsyncTask(this).execute();

                    } else {
                        // 当前是编辑当前水印或者加水印，并且保存到指定的地方即可
                        saveAsyncTask = new SaveCurrentModelAsyncTask(this).execute();
                    }
                }
                break;
            case R.id.back_customize:
                // Back from a file or the store reports RESULT_OK with an intent naming
                // TemplateStoreActivity; other origins finish without setting a result.
                if (TEMPLATE_Other.equalsIgnoreCase(FROM_ACTIVITY) || TEMPLATE_STORE.equalsIgnoreCase(FROM_ACTIVITY)) {
                    Intent data = new Intent(this, TemplateStoreActivity.class);
                    setResult(RESULT_OK, data);
                }
                finish();
                break;
            case R.id.btnAddTextView:
                // The button itself is passed, so SecondActivity starts from its label text.
                gotoSetText(v, REQUEST_CODE_TEXT_NEW);
                break;
            case R.id.btnAddImageView:
                // The picker result arrives as REQUEST_CODE_MEDIA_PICK and adds one ImageView per
                // selected item.
                doPickImage();
                break;
            // The first tap on a JSON-loaded child lands here and only replaces this activity as
            // its listener; the editor opens on the next tap.
            default:
                // 绑定修改事件
                if (v instanceof ImageView) {
                    ((ImageView) v).setOnClickListener(imageOnClickListener);
                } else if (v instanceof TextView) {
                    ((TextView) v).setOnClickListener(textOnClickListener);
                }
                break;
        }
    }

    /**
     * Writes the preview to TemplatePath/template.png, returns that path as "bitmapPath" with
     * RESULT_OK and finishes; the bitmap is recycled, so nothing may use it afterwards.
     */
    private void finishActivity(Bitmap previewBitmap) {
        Intent data = new Intent();
        String path = ImageUtil.saveScreenshot(AllConstanceData.TemplatePath + "/template.png", previewBitmap);
        data.putExtra("bitmapPath", path);
        setResult(RESULT_OK, data);
        previewBitmap.recycle();
        finish();
    }

    /**
     * 记录当前结构的参数
     */
    private void getParameters() {
        // Replaces listParam with one entry per child, holding the view, its View.getMatrix
        // transform and its left and top position.
        int c = container.getChildCount();
        listParam = new ArrayList<Paramters>(c);
        if (c > 0) {
            for (int i = 0; i < c; i++) {
                View view = container.getChildAt(i);
                Matrix m = view.getMatrix();
                Matrix m2 = new Matrix(m);
                int l = view.getLeft();
                int t = view.getTop();
                Paramters paramters = new Paramters();
                paramters.setView(view);
                paramters.setMatrix(m);
                paramters.setLeft(l);
                paramters.setTop(t);
                listParam.add(paramters);
            }
        }

    }

    /**
     * View to json
     */
    private JSONObject getViewInfo(View v, boolean isParent, int num) throws JSONException {
        // Builds {"widget": class name, "properties": [...]} for one view, where each property is
        // an object with name, type and value strings; this is the shape initViewFromJSON later
        // hands to DynamicView.
        String viewClazz = v.getClass().getName();
        // The reflective calls reach the same public getters as the direct calls beside them; left
        // and top become margins, and the direct width and height become layout sizes.
        int left = (Integer) getFieldValue("getLeft", v);
        int leftWithPadding = v.getLeft();
        int top = (Integer) getFieldValue("getTop", v);
        int topWithPadding = v.getTop();
        int width = (Integer) getFieldValue("getWidth", v);
        int widthWithPadding = v.getWidth();
        int height = (Integer) getFieldValue("getHeight", v);
        int heightWithPadding = v.getHeight();

        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> map = new HashMap<>();

        map.put("name", "layout_width");
        map.put("type", "dimen");
        // Every call here passes isParent as false, so sizes are always written as pixel numbers.
        map.put("value", isParent ? "wrap_content" : String.valueOf(widthWithPadding));
        list.add(map);

        float rotation = v.getRotation();
        Map<String, String> map1 = new HashMap<>();
        map1.put("name", "rotation");
        map1.put("type", "float");
        map1.put("value", String.valueOf(rotation));
        list.add(map1);

        Map<String, String> map2 = new HashMap<>();
        map2.put("name", "layout_height");
        map2.put("type", "dimen");
        map2.put("value", isParent ? "wrap_content" : String.valueOf(heightWithPadding));
        list.add(map2);
        Map<String, String> map3 = new HashMap<>();
        map3.put("name", "layout_marginLeft");
        map3.put("type", "dimen");
        map3.put("value", String.valueOf(left));
        list.add(map3);
        Map<String, String> map4 = new HashMap<>();
        map4.put("name", "layout_marginTop");
        map4.put("type", "dimen");
        map4.put("value", String.valueOf(top));
        list.add(map4);
        // 解析其中的内容
        String getTextString = (String) getFieldValue("getText", v);
        if (getTextString != null) {
            Map<String, String> map5 = new HashMap<>();
            map5.put("name", "id");
            map5.put("type", "");
            // Ids are "textClick" or "imgClick" plus the child index, for example "textClick2", so
            // each is unique within one file.
            map5.put("value", "textClick" + num);
            list.add(map5);

            Map<String, String> map6 = new HashMap<>();
            map6.put("name", "text");
            map6.put("type", "string");
            map6.put("value", getTextString);
            list.add(map6);
        }
        // 解析文字样式
        if (v instanceof TemplateTextView) {
            Map<String, String> map5 = new HashMap<>();
            map5.put("name", "textsize");
            map5.put("type", "float");
            map5.put("value", ((TemplateTextView) v).getTextSize() + "");
            list.add(map5);

            Map<String, String> map6 = new HashMap<>();
            map6.put("name", "texttypeface");
            map6.put("type", "typeface");
            map6.put("value", ((TemplateTextView) v).getTypefacePath());
            list.add(map6);

            Map<String, String> map7 = new HashMap<>();
            map7.put("name", "textcolor");
            map7.put("type", "color");
            // Hex ARGB without "#" or padding: opaque red 0xFFFF0000 becomes "ffff0000".
            map7.put("value", Integer.toHexString(((TextView) v).getCurrentTextColor()));
            list.add(map7);

        }
        if (v instanceof ImageView) {

            Map<String, String> map5 = new HashMap<>();
            map5.put("name", "id");
            map5.put("type", "");
            map5.put("value", "imgClick" + num);
            list.add(map5);

            ImageView iv = (ImageView) v;
            // The drawing cache gives the image as drawn at view size; it is stored as PNG Base64
            // in the src value.
            iv.setDrawingCacheEnabled(true);
            Bitmap bitmap = iv.getDrawingCache();
            String base64str = bitmapToBase64(bitmap);
            Map<String, String> map6 = new HashMap<>();
            map6.put("name", "src");
            map6.put("type", "base64");
            map6.put("value", base64str.toString());
            list.add(map6);
        }

        // Scale factors are saved apart from width and height; callers unbox the result, so the
        // getter must exist.
        float scalex = (float) getFieldValue("getScaleX", v);
        Map<String, String> map5 = new HashMap<>();
        map5.put("name", "scaleX");
        map5.put("type", "float");
        map5.put("value", "" + scalex);
        list.add(map5);

        float scaley = (float) getFieldValue("getScaleY", v);
        Map<String, String> map6 = new HashMap<>();
        map6.put("name", "scaleY");
        map6.put("type", "float");
        map6.put("value", "" + scaley);
        list.add(map6);

        // Each map becomes a JSON object in list order; key order inside an object follows HashMap
        // iteration.
        JSONObject widget = toJsonObject("widget", viewClazz);
        JSONArray array = new JSONArray();
        for (Map<String, String> mapitem : list) {
            JSONObject object = new JSONObject();
            for (Iterator iter = mapitem.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                object.put(key, mapitem.get(key));
            }
            array.put(object);
        }
        widget.put("properties", array);
        return widget;
    }

    /**
     * Compresses to PNG, which ignores the quality argument, and Base64-encodes with DEFAULT
     * flags, which wrap lines; a null bitmap or an IOException gives null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private JSONObject toJsonObject(String key, String value) throws JSONException {
        JSONObject j = new JSONObject().put(key, value);
        return j;
    }

    /**
     * Lists each field declared by o's class with its type, its name and the value from the
     * matching getter.
     */
    private List<Map> getFiledsInfo(Object o) {
        Field[] fields = o.getClass().getDeclaredFields();
        List<Map> list = new ArrayList<Map>();
        Map<String, Object> infoMap = null;
        for (int i = 0; i < fields.length; i++) {
            infoMap = new HashMap<String, Object>();
            infoMap.put("type", fields[i].getType().toString());
            infoMap.put("name", fields[i].getName());
            infoMap.put("value", getFieldValueByName(fields[i].getName(), o));
            list.add(infoMap);
        }
        return list;
    }

    /**
     * Derives a getter from a field name after dropping one leading "m": "mText" gives "getText"
     * and "color" gives "getColor". Any lookup or invocation failure returns null.
     */
    private Object getFieldValueByName(String fieldName, Object o) {
        Object result = null;
        try {
            if (fieldName.startsWith("m"))
                fieldName = fieldName.substring(1);
            String firstLetter = fieldName.substring(0, 1).toUpperCase();
            String getter = "get" + firstLetter + fieldName.substring(1);
            Method method = o.getClass().getMethod(getter);
            result = method.invoke(o);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Invokes a public no-argument method by name on o, inherited ones included; any failure
     * returns null, so callers that unbox the result need the method to exist.
     */
    private Object getFieldValue(String methodName, Object o) {
        Object result = null;
        try {
            Method method = o.getClass().getMethod(methodName);
            result = method.invoke(o);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.0 gives 20.5, which truncates to 20.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Rounds to the nearest dp: 25 px at density 2.0 gives 12.5 + 0.5, which truncates to 13.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * The listener is attached before the image loads, and the view is then placed like any other
     * new child.
     */
    private void addImages(MediaItem mediaItem) {
        ImageView imageView = new ImageView(this);
        imageView.setOnClickListener(imageOnClickListener);
        updateImages(mediaItem, imageView);
        addToContainer(imageView);
    }

    private void updateImages(MediaItem mediaItem, ImageView iv) {
        // The cropped Uri is preferred, and the original is shown only when the picker did not
        // crop; ImageLoader loads asynchronously, so the view can be measured before the image
        // arrives.
        if (mediaItem.getUriCropped() == null) {
            ImageLoader.getInstance().displayImage(mediaItem.getUriOrigin().toString(), iv);
        } else {
            ImageLoader.getInstance().displayImage(mediaItem.getUriCropped().toString(), iv);
        }
    }

    private void doPickImage() {
        // Both pick methods open the same custom picker; only the request code tells
        // onActivityResult whether to add or replace.
        ImagePickHelper.doPickImageCustom(this, REQUEST_CODE_MEDIA_PICK);
    }

    private void doUpdateImage() {
        ImagePickHelper.doPickImageCustom(this, REQUEST_CODE_MEDIA_UPDATE);
    }

    /**
     * Reads the file line by line and joins the lines without separators. On any error it returns
     * what was read so far, possibly an empty string, which then fails JSON parsing in
     * initViewFromJSON.
     */
    private String readFile(String fileName, Context context) {
        InputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        StringBuilder returnString = new StringBuilder();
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

    /**
     * One child's view, matrix and position, as recorded by getParameters.
     */
    public class Paramters {
        View view;
        Matrix matrix;
        int left;
        int top;

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }

        public Matrix getMatrix() {
            return matrix;
        }

        public void setMatrix(Matrix matrix) {
            this.matrix = matrix;
        }

        public int getLeft() {
            return left;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public int getTop() {
            return top;
        }

        public void setTop(int top) {
            this.top = top;
        }

    }

    /**
     * Saves to the template database: a new row on first save, or an update of FROM_MODEL_ID.
     * params[0] is the name and is read only for a new template.
     */
    public class SaveAsyncTask extends AsyncTask<String, Void, Boolean> {
        Bitmap previewBitmap;
        /**
         * reference is checked only when deciding whether to show the dialog; mContext holds a
         * strong reference used for the toasts.
         */
        WeakReference<Activity> reference;

        Context mContext;

        public SaveAsyncTask(Activity activity) {
            reference = new WeakReference<Activity>(activity);
            mContext = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The views are drawn here, on the UI thread; doInBackground only writes the result.
            previewBitmap = convertView2Bitmap();
            if ((reference.get() != null && mDialog == null) || !mDialog.isShowing()) {
                mDialog = new ProgressDialog(CustomizeMainActivity.this);
                mDialog.setCancelable(true);
                mDialog.setTitle(getResources().getString(R.string.save_template_ing));
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The listener reads saveAsyncTask when the user cancels, after execute
                        // has returned and stored this task; onPreExecute itself runs inside
                        // execute, before that assignment.
                        saveAsyncTask.cancel(true);
                    }
                });
                mDialog.show();
            }

        }

        /**
         * Writes the JSON to MODEL_PATH as name + current date string + ".syw", then inserts or
         * updates the row pointing at it; returns true only when the file was written and the ORM
         * returned a positive value.
         */
        private boolean saveTemplateModel(String name, boolean updateFlag) {
            boolean tag = false;
            String nameTemp = name;
            String filePath = convertView2Json(AllConstanceData.MODEL_PATH, nameTemp + MyTimeUtils.getNowDateString()
                    + ".syw", previewBitmap);
            if (!TextUtils.isEmpty(filePath)) {
                TemplateModel templateModel = new TemplateModel();
                templateModel.setTemplateName(name);
                templateModel.setTemplatePath(filePath);
                long id = 0;
                if (!updateFlag) {
                    // 新保存
                    id = AppContext.getLiteOrm().save(templateModel);
                } else {
                    // 更新
                    templateModel.setId(FROM_MODEL_ID);
                    // The updated row is matched by FROM_MODEL_ID and gets the new file path.
                    id = AppContext.getLiteOrm().update(templateModel);
                }
                if (id > 0) {
                    tag = true;
                }
            }
            return tag;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean tag = false;
            // Same test onClick used to choose showDialog, so a new template always arrives here
            // with a name in params[0].
            if (FROM_MODEL_ID == -1) {
                // 当前是新建水印，第一次保存
                tag = saveTemplateModel(params[0], false);
            } else {
                // 当前是更新水印,先把原来的文件删除
                File file = new File(FROM_MODEL_PATH);
                if (file.exists()) {
                    file.deleteOnExit();
                }
                tag = saveTemplateModel(FROM_MODEL_NAME, true);
            }

            return tag;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The shared dialog is cleared so the next task builds its own.
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            if (success) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.save_template_success),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.save_template_fail),
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * After cancel(true) AsyncTask calls this instead of onPostExecute, so mDialog keeps its
         * reference here.
         */
        @Override
        protected void onCancelled() {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.cancel_save), Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Overwrites the current watermark file under TemplatePath and, on success, returns the
     * preview image to the caller.
     */
    public class SaveCurrentModelAsyncTask extends AsyncTask<String, Void, Boolean> {
        Bitmap previewBitmap;
        WeakReference<Activity> reference;

        Context mContext;

        public SaveCurrentModelAsyncTask(Activity activity) {
            reference = new WeakReference<Activity>(activity);
            mContext = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The views are drawn here, on the UI thread; doInBackground only writes the result.
            previewBitmap = convertView2Bitmap();
            if ((reference.get() != null && mDialog == null) || !mDialog.isShowing()) {
                mDialog = new ProgressDialog(CustomizeMainActivity.this);
                mDialog.setCancelable(true);
                mDialog.setTitle(mContext.getResources().getString(R.string.change_template_to_bitmap));
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        saveAsyncTask.cancel(true);
                    }
                });
                mDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean tag = false;

            // 保存当前默认的模板路径， 这样在刷新的时候可以在指定位置刷新
            MyConfig.setDefaultCurrentModel(mContext, AllConstanceData.TemplatePath + File.separator
                    + AllConstanceData.CurrentModelDefaultName);
            // Stored unencrypted under CurrentModelDefaultName; success depends only on getting a
            // non-null path back.
            String filePath = convertView2Json(AllConstanceData.TemplatePath, AllConstanceData.CurrentModelDefaultName,
                    previewBitmap);

            if (filePath == null) {
                tag = false;
            } else {
                while (filePath == null && !isCancelled()) {
                }
                tag = true;
            }

            return tag;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            if (success) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.covert_template_success),
                        Toast.LENGTH_SHORT).show();
                // finishActivity saves and recycles previewBitmap, then closes the editor.
                finishActivity(previewBitmap);
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.covert_template_fail),
                        Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Like SaveCurrentModelAsyncTask, but stores the template encrypted under
     * CurrentTemplateDefaultName and writes a plain temporary file first.
     */
    public class SaveCurrentTemplateAsyncTask extends AsyncTask<String, Void, Boolean> {
        Bitmap previewBitmap;
        WeakReference<Activity> reference;

        Context mContext;

        public SaveCurrentTemplateAsyncTask(Activity activity) {
            reference = new WeakReference<Activity>(activity);
            mContext = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The views are drawn here, on the UI thread; doInBackground only writes the result.
            previewBitmap = convertView2Bitmap();
            if ((reference.get() != null && mDialog == null) || !mDialog.isShowing()) {
                mDialog = new ProgressDialog(CustomizeMainActivity.this);
                mDialog.setCancelable(true);
                mDialog.setTitle(mContext.getResources().getString(R.string.change_template_to_bitmap));
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        saveAsyncTask.cancel(true);
                    }
                });
                mDialog.show();
            }

        }

        @Override
        protected Boolean doInBackground(String... params) {
            // 保存当前默认的模板路径， 这样在刷新的时候可以在指定位置刷新
            MyConfig.setDefaultCurrentModel(mContext, AllConstanceData.TemplatePath + File.separator
                    + AllConstanceData.CurrentTemplateDefaultName);
            // The plain JSON goes to a temporary name first; TemplateManager.aesTemplateEncrypt
            // then writes the encrypted copy under the default name, and the temporary file is
            // deleted.
            String filePath = convertView2Json(AllConstanceData.TemplatePath,
                    AllConstanceData.CurrentTemplateTempName, previewBitmap);
            TemplateManager.aesTemplateEncrypt(AllConstanceData.TemplatePath + File.separator
                    + AllConstanceData.CurrentTemplateTempName, AllConstanceData.TemplatePath + File.separator
                    + AllConstanceData.CurrentTemplateDefaultName);
            // 删除当前文件
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
            boolean tag = false;
            // Success reflects only whether the plain file was written; the result of the
            // encryption call is not checked.
            if (filePath == null) {
                tag = false;
            } else {
                while (filePath == null && !isCancelled()) {
                }
                tag = true;
            }

            return tag;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            if (success) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.covert_template_success),
                        Toast.LENGTH_SHORT).show();
                // On success the preview image path goes back to the caller and the editor closes.
                finishActivity(previewBitmap);
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.covert_template_fail),
                        Toast.LENGTH_SHORT).show();
            }

        }

    }

    // json2view
    public static class SampleViewHolder {
        /**
         * initViewFromJSON reads this from the root view's tag after DynamicView.createView and
         * treats each value as a view id.
         */
        public HashMap<String, Integer> ids;
    }

    /**
     * Looks up the template row and loads its file; an unknown id changes nothing.
     */
    private void initViewFromJsonById(int id) {
        TemplateModel model = AppContext.getLiteOrm().queryById(id, TemplateModel.class);
        if (model != null) {
            initViewFromJSON(model.getTemplatePath());
        }
    }

    private void initViewFromJsonByPath(String filePaath) {
        initViewFromJSON(filePaath);
    }

    /**
     * Parses a template file and replaces the container's children with the views it describes.
     * Files ending in TemplateManager.SaveFileExs are decrypted first, and others are read as
     * plain text.
     */
    private void initViewFromJSON(String path) {
        JSONObject jsonObject = null;
        try {
            if (path.endsWith(TemplateManager.SaveFileExs)) {
                jsonObject = new JSONObject(TemplateManager.aesTempateDecrypt(path));
            } else {
                jsonObject = new JSONObject(readFile(path, this));
            }
        } catch (JSONException | NullPointerException je) {
            // Bad JSON, or a null path reaching endsWith, leaves jsonObject null, so nothing
            // changes beyond the log.
            je.printStackTrace();
        }
        if (null != jsonObject) {

            // create the view from the JSON
            View sampleView = DynamicView.createView(this, jsonObject, SampleViewHolder.class);

            HashMap<String, Integer> idsMap = ((SampleViewHolder) sampleView.getTag()).ids;
            Iterator<String> iter = idsMap.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                Integer val = idsMap.get(key);
                // Each named view gets this activity as listener; its first tap goes to onClick's
                // default branch, which switches it to the text or image listener.
                View v = sampleView.findViewById(val);
                v.setOnClickListener(this);
            }

            int left = sampleView.getLeft();
            int right = sampleView.getRight();
            // Existing children are dropped so a loaded template replaces the current design
            // rather than adding to it.
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }

            if (sampleView instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) sampleView;
                int count = vg.getChildCount();
                View v = null;
                // count is read once and index 0 is taken each time, because removing a child
                // shifts the rest down; this moves every child into container in order.
                for (int i = 0; i < count; i++) {
                    v = vg.getChildAt(0);
                    vg.removeView(v);
                    container.addView(v);
                }
            } else {
                // A root that is not a ViewGroup is added as a single child.
                container.addView(sampleView);
            }

        } else {
            Log.e("Json2View", "Could not load valid json file");
        }
    }

}
