// Stand-in for tungdx's media picker library (vn.tungdx.mediapicker.activities.PhotoCropFragment): shows the
// picked photo with a crop frame the user drags (inside) or resizes (lower right corner); OK writes the
// framed part to a PNG and hands the item, with that Uri as getUriCropped(), to the host's CropListener.
package vn.tungdx.mediapicker.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordenor.xiaodaomuyu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import vn.tungdx.mediapicker.CropListener;
import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;

public class PhotoCropFragment extends Fragment {
    private static final String ARG_ITEM = "extra_media_selected";
    private static final String ARG_OPTIONS = "extra_media_options";

    private MediaItem mediaItem;
    private CropView cropView;

    public static PhotoCropFragment newInstance(MediaItem item, MediaOptions options) {
        PhotoCropFragment fragment = new PhotoCropFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, item);
        args.putParcelable(ARG_OPTIONS, options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mediapicker_crop, container, false);
        mediaItem = getArguments().getParcelable(ARG_ITEM);
        MediaOptions options = getArguments().getParcelable(ARG_OPTIONS);
        cropView = new CropView(getActivity(), options != null && options.isFixAspectRatio());
        ((FrameLayout) root.findViewById(R.id.mediapicker_crop_area)).addView(cropView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((FragmentHost) getActivity()).getImageLoader().displayImage(mediaItem.getUriOrigin(), cropView);
        root.findViewById(R.id.mediapicker_crop_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        return root;
    }

    private void crop() {
        Bitmap cropped = cropView.getCroppedBitmap();
        if (cropped == null) {
            Toast.makeText(getActivity(), R.string.mediapicker_no_image, Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = new File(getActivity().getCacheDir(), "mediapicker");
        dir.mkdirs();
        File out = new File(dir, "crop_" + System.currentTimeMillis() + ".png");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            cropped.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.mediapicker_no_image, Toast.LENGTH_SHORT).show();
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        mediaItem.setUriCropped(Uri.fromFile(out));
        ((CropListener) getActivity()).onSuccess(mediaItem);
    }

    /** The photo (fit to the view) under a movable, resizable frame. */
    static class CropView extends ImageView {
        private final boolean square;
        private final float handle;
        private final Paint shade = new Paint();
        private final Paint frame = new Paint();
        private RectF crop;
        private boolean resizing;
        private boolean moving;
        private float lastX;
        private float lastY;

        CropView(Context context, boolean square) {
            super(context);
            this.square = square;
            handle = 32 * context.getResources().getDisplayMetrics().density;
            setScaleType(ScaleType.FIT_CENTER);
            shade.setColor(0x99000000);
            frame.setColor(Color.WHITE);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
            crop = null;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            crop = null;
        }

        /** Where the photo is drawn, in view pixels; null while there is none. */
        private RectF imageRect() {
            Drawable d = getDrawable();
            if (d == null || d.getIntrinsicWidth() <= 0 || getWidth() == 0) {
                return null;
            }
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            getImageMatrix().mapRect(r);
            r.offset(getPaddingLeft(), getPaddingTop());
            return r;
        }

        private RectF cropRect() {
            RectF image = imageRect();
            if (crop == null && image != null) {
                float w = image.width() * 0.8f;
                float h = image.height() * 0.8f;
                if (square) {
                    w = h = Math.min(w, h);
                }
                crop = new RectF(image.centerX() - w / 2, image.centerY() - h / 2,
                        image.centerX() + w / 2, image.centerY() + h / 2);
            }
            return crop;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            RectF c = cropRect();
            if (c == null) {
                return;
            }
            canvas.drawRect(0, 0, getWidth(), c.top, shade);
            canvas.drawRect(0, c.bottom, getWidth(), getHeight(), shade);
            canvas.drawRect(0, c.top, c.left, c.bottom, shade);
            canvas.drawRect(c.right, c.top, getWidth(), c.bottom, shade);
            canvas.drawRect(c, frame);
            canvas.drawCircle(c.right, c.bottom, handle / 3, frame);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            RectF c = cropRect();
            RectF image = imageRect();
            if (c == null || image == null) {
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resizing = Math.abs(x - c.right) < handle && Math.abs(y - c.bottom) < handle;
                moving = !resizing && c.contains(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (moving) {
                    float dx = Math.max(image.left - c.left, Math.min(image.right - c.right, x - lastX));
                    float dy = Math.max(image.top - c.top, Math.min(image.bottom - c.bottom, y - lastY));
                    c.offset(dx, dy);
                } else if (resizing) {
                    float w = Math.max(handle, Math.min(image.right, x) - c.left);
                    float h = Math.max(handle, Math.min(image.bottom, y) - c.top);
                    if (square) {
                        w = h = Math.min(Math.max(w, h),
                                Math.min(image.right - c.left, image.bottom - c.top));
                    }
                    c.right = Math.min(image.right, c.left + w);
                    c.bottom = Math.min(image.bottom, c.top + h);
                }
                invalidate();
                break;
            default:
                resizing = moving = false;
                break;
            }
            lastX = x;
            lastY = y;
            return true;
        }

        /** The framed part of the photo at the loaded photo's resolution; null while there is none. */
        Bitmap getCroppedBitmap() {
            RectF c = cropRect();
            RectF image = imageRect();
            if (c == null || image == null || !(getDrawable() instanceof BitmapDrawable)) {
                return null;
            }
            Bitmap src = ((BitmapDrawable) getDrawable()).getBitmap();
            float scale = src.getWidth() / image.width();
            int left = Math.max(0, Math.round((c.left - image.left) * scale));
            int top = Math.max(0, Math.round((c.top - image.top) * scale));
            int width = Math.min(src.getWidth() - left, Math.round(c.width() * scale));
            int height = Math.min(src.getHeight() - top, Math.round(c.height() * scale));
            if (width <= 0 || height <= 0) {
                return null;
            }
            return Bitmap.createBitmap(src, left, top, width, height);
        }
    }
}
