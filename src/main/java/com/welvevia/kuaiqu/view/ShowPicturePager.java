/*
 * Shows a list of media file paths as swipeable pages. Paths ending in ".mp4", ".avi" or ".flv"
 * become a video page with a still frame and a play button; every other path is handed to the
 * shared ImageLoader, which displays it in a MatrixImageView. Each image view reports drag start
 * and stop back to this pager through OnMovingListener, and while a drag is reported the pager
 * stops intercepting touches. For video pages the frame size is read at once, and a Handler
 * message posted 100 ms later scales the video view to that aspect ratio inside the thumbnail's
 * bounds. A tap on play calls OnPlayVideoListener.initPlayView and then onClickPlay.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.welvevia.kuaiqu.data.DisplayImageOptions;
import com.welvevia.kuaiqu.data.ImageLoader;
import com.welvevia.kuaiqu.data.MatrixBitmapDisplayer;
import com.welvevia.kuaiqu.ui.R;
import com.dordenor.xiaodaomuyu.camera.utils.FileOperateUtil;
import com.welvevia.kuaiqu.utils.L;

import java.util.List;

public class ShowPicturePager extends ViewPager implements MatrixImageView.OnMovingListener {

    /**
     * Written only by startDrag and stopDrag; while it is true, onInterceptTouchEvent returns
     * false so a panning image keeps the gesture instead of the pager turning the page.
     */
    private boolean mChildIsBeingDragged = false;
    public static final String TAG = "AlbumViewPager";
    /**
     * Given to each image page when that page is instantiated, so a later setOnSingleTapListener
     * call reaches only pages created after it.
     */
    private MatrixImageView.OnSingleTapListener onSingleTapListener;
    private OnPlayVideoListener onPlayVideoListener;

    private ImageLoader mImageLoader;
    /**
     * One options object is shared by every image page; getLayoutFromImg rewrites its fromNet
     * field before each load.
     */
    private DisplayImageOptions mOptions;

    public ShowPicturePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        onPlayVideoListener = null;

        mImageLoader = ImageLoader.getInstance(context);

        // Loading shows the ic_stub drawable and failure shows ic_error; results are cached in
        // memory but not on disk, and the bitmap is drawn by a MatrixBitmapDisplayer.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        mOptions = builder.showImageOnLoading(R.drawable.ic_stub)
                .showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
                .cacheOnDisk(false).displayer(new MatrixBitmapDisplayer())
                .build();
    }

    /**
     * For each play tap, initPlayView receives that page's video view, path, background image and
     * button, and onClickPlay is called right after it.
     */
    public interface OnPlayVideoListener{
        public void initPlayView(MyVideoView videoView, String path, ImageView imgBackground, ImageButton btnPlay);
        public void onClickPlay();
    }

    public void setOnPlayVideoListener(OnPlayVideoListener l){
        onPlayVideoListener = l;
    }

    /**
     * Requires the current adapter to be a ViewPagerAdapter, and returns its "position/total"
     * prompt, or null when the current path is null.
     */
    public String deleteCurrentPath() {
        ViewPagerAdapter adapter = (ViewPagerAdapter) getAdapter();
        return adapter.deleteCurrentItem(getCurrentItem());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mChildIsBeingDragged) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * Non-static so that pages can use the pager's loader, options, listeners and getCurrentItem.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        private Context context;

        /**
         * Kept by reference, so removals in deleteCurrentItem also change the list the caller
         * passed in.
         */
        private List<String> paths;

        public ViewPagerAdapter(Context context, List<String> paths) {
            this.paths = paths;
            this.context = context;
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            String path = paths.get(position);
            View bgView = null;

            // Suffix checks are case-sensitive, so "clip.MP4" goes to the image branch.
            if ( (path.endsWith(".mp4")) || (path.endsWith(".avi")) || (path.endsWith(".flv"))){
                bgView = getLayoutFromVideo(viewGroup, position);
            }else if(path.endsWith(".gif")){
                bgView = getLayoutFromGifImg(viewGroup, position);
            }else{
                    bgView = getLayoutFromImg(viewGroup, position);
            }
            return bgView;
        }

        private View getLayoutFromGifImg(ViewGroup viewGroup, int position) {
            return getLayoutFromImg(viewGroup, position);
        }

        private View getLayoutFromImg(ViewGroup viewGroup, int position){
            View imageLayout = View.inflate(context, R.layout.item_album_pager,
                    null);
            viewGroup.addView(imageLayout);
            MatrixImageView imageView;
            assert imageLayout != null;
            imageView = (MatrixImageView) imageLayout.findViewById(R.id.image);

            imageView.setOnMovingListener(ShowPicturePager.this);
            imageView.setOnSingleTapListener(onSingleTapListener);

            final String path = paths.get(position);
            imageLayout.setTag(path);

            if (path.startsWith("http://")) {
                mOptions.fromNet = true;
            } else {
                mOptions.fromNet = false;
            }

            // The page is already added to the container and tagged before the load starts.
            mImageLoader.loadImage(path, imageView, mOptions);
            return imageLayout;
        }

        private View getLayoutFromVideo(ViewGroup viewGroup, int position){
            View videoLayout = View.inflate(context, R.layout.item_video_pager, null);
            viewGroup.addView(videoLayout);

            assert videoLayout != null;

            final MyVideoView videoView = (MyVideoView) videoLayout.findViewById(R.id.video_layout);
            final ImageButton btnPlay = (ImageButton) videoLayout.findViewById(R.id.button_play);
            final ImageView imgView = (ImageView) videoLayout.findViewById(R.id.img_view_background);

            final String path = paths.get(position);

            // The thumbnail is filled and the scale message is queued before the click listener
            // exists; if this fails, the page still shows its play button.
            initVideoWidthHeight(path, imgView, videoView);

            btnPlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, a tap on play does nothing.
                    if (onPlayVideoListener != null) {
                        onPlayVideoListener.initPlayView(videoView, path, imgView, btnPlay);
                        onPlayVideoListener.onClickPlay();
                    }
                }
            });

            videoLayout.setTag(path);

            return videoLayout;
        }

        /**
         * Any exception, including the NullPointerException from a null frame, is logged, and no
         * scaling message is sent. When the path is empty, setDataSource is skipped, so the frame
         * read is expected to fail and fall into the catch.
         */
        public void initVideoWidthHeight(String path, ImageView mImgFirstFrame, MyVideoView mMyVideoView) {

            int m_nSrcVideoWidth;
            int m_nSrcVideoHeight;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                if (!path.isEmpty()) {
                    mmr.setDataSource(path);
                }
                Bitmap bitmap = mmr.getFrameAtTime();// 获得视频第一帧的Bitmap对象
                m_nSrcVideoWidth = bitmap.getWidth();
                m_nSrcVideoHeight = bitmap.getHeight();
                mImgFirstFrame.setImageBitmap(bitmap);
                mImgFirstFrame.invalidate();

                PassValue passValue = new PassValue();
                passValue.path = path;
                passValue.videoView =  mMyVideoView;
                passValue.thumbImageView = mImgFirstFrame;

                Message message = new Message();
                message.obj = passValue;
                message.arg1 = m_nSrcVideoWidth;
                message.arg2 = m_nSrcVideoHeight;
                // The 100 ms delay lets the handler read the thumbnail's size later; a view's
                // width and height stay 0 until it has been laid out.
                mUpdateHandler.sendMessageDelayed(message, 100);
            } catch (Exception ex) {
                Log.e("SDLMain", "MediaMetadataRetriever exception " + ex);
            } finally {
                // Release is attempted on both success and failure, and an IOException from it is
                // discarded.
                try { mmr.release(); } catch (java.io.IOException e) { }
            }
        }

        /**
         * Also makes pages after a deleted one rebind to their shifted paths instead of showing
         * stale views.
         */
        @Override
        public int getItemPosition(Object object) {
            // 这样在notifyDataSetChanged时就会重新创建child
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, which is also why
            // isViewFromObject can compare by identity.
            ViewPager pViewPager = ((ViewPager) container);
            pViewPager.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Example: with five paths, deleting index 2 leaves four, and if the pager then sits at
         * index 2 the prompt is "3/4". paths.remove(path) removes the first equal string, so with
         * duplicate paths an earlier entry may be the one removed.
         */
        public String deleteCurrentItem(int pos) {
            String mPrompt = null;
            String path = paths.get(pos);

            if (path != null) {
                FileOperateUtil.deleteSourceFile(path, getContext());
                paths.remove(path);
                notifyDataSetChanged();

                if (paths.size() > 0) {
                    int mCurrItem = getCurrentItem();
                    // The int sum mCurrItem + 1 is evaluated before the string concatenation, so
                    // index 2 gives "3/...", not "21/...".
                    mPrompt = mCurrItem + 1 + "/" + paths.size();
                }else{
                    mPrompt = "0/0";
                }
            }

            return mPrompt;
        }

    }

    /**
     * Bundles the video view, path and thumbnail for mUpdateHandler, since a Message carries just
     * one object besides arg1 and arg2.
     */
    class PassValue {
        MyVideoView videoView;
        String path;
        ImageView thumbImageView;
    }

    // Scales the video view to the frame's aspect ratio within the thumbnail's bounds
    private Handler mUpdateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // arg1 and arg2 carry the frame width and height set in initVideoWidthHeight.
            PassValue value = (PassValue) msg.obj;

            int m_nSurfaceWidth;
            int m_nSurfaceHeight;

            int nSurfaceW = value.thumbImageView.getWidth();
            int nSurfaceH = value.thumbImageView.getHeight();

            L.l("=====surface width:" + nSurfaceW + "====height:" + nSurfaceH);

            // Example: for a 1920x1080 frame (ratio about 1.78) in a 1000x1000 thumbnail (ratio
            // 1.0), the video is wider, so the result is 1000x562. For a 720x1280 frame (0.5625)
            // in a 1000x800 thumbnail (1.25), it is 450x800.
            double fVideo = (double) msg.arg1 / msg.arg2;
            double fWidthDivHeightBase = (double) nSurfaceW / nSurfaceH;

            if (fVideo > fWidthDivHeightBase) {
                m_nSurfaceWidth = nSurfaceW;
                // The int casts truncate, so the scaled side never exceeds the exact fit.
                m_nSurfaceHeight = (int) (nSurfaceW / fVideo);
            } else {
                int nHeight = nSurfaceH;
                m_nSurfaceWidth = (int) (nHeight * fVideo);
                m_nSurfaceHeight = nSurfaceH;
            }

            value.videoView.setVideoScale(m_nSurfaceWidth, m_nSurfaceHeight);
        }
    };

    /**
     * Called by a MatrixImageView when its content starts moving; this blocks page swipes until
     * stopDrag.
     */
    @Override
    public void startDrag() {
        this.mChildIsBeingDragged = true;

    }

    @Override
    public void stopDrag() {
        this.mChildIsBeingDragged = false;
    }

    /**
     * Affects only pages instantiated after the call.
     */
    public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener onSingleTapListener) {
        this.onSingleTapListener = onSingleTapListener;
    }

}
