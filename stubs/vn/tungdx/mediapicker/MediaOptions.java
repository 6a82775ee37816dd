// Stand-in for tungdx's media picker library (vn.tungdx.mediapicker.MediaOptions): what the picker offers
// (photos or videos, one or several) and whether a picked photo is cropped.
package vn.tungdx.mediapicker;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaOptions implements Parcelable {
    private final boolean video;
    private final boolean multiple;
    private final boolean cropped;
    private final boolean fixAspectRatio;

    private MediaOptions(boolean video, boolean multiple, boolean cropped, boolean fixAspectRatio) {
        this.video = video;
        this.multiple = multiple;
        this.cropped = cropped;
        this.fixAspectRatio = fixAspectRatio;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean canSelectMultiple() {
        return multiple;
    }

    public boolean isCropped() {
        return cropped;
    }

    public boolean isFixAspectRatio() {
        return fixAspectRatio;
    }

    public static class Builder {
        private boolean video;
        private boolean multiple;
        private boolean cropped;
        private boolean fixAspectRatio = true;

        /** Offers videos instead of photos. */
        public Builder selectVideo() {
            video = true;
            return this;
        }

        public Builder canSelectMultiVideo(boolean canSelectMulti) {
            multiple = canSelectMulti;
            return this;
        }

        /** A single picked photo is cropped before it is returned. */
        public Builder setIsCropped(boolean isCropped) {
            cropped = isCropped;
            return this;
        }

        /** The crop frame stays square. */
        public Builder setFixAspectRatio(boolean fix) {
            fixAspectRatio = fix;
            return this;
        }

        /** This picker records no video, so there is nothing to warn about. */
        public Builder setShowWarningBeforeRecordVideo(boolean show) {
            // Unlike the library, this stub ignores the argument; there, it decides whether a
            // warning is shown before the picker starts recording a video.
            return this;
        }

        public MediaOptions build() {
            return new MediaOptions(video, multiple, cropped, fixAspectRatio);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[] {video, multiple, cropped, fixAspectRatio});
    }

    public static final Creator<MediaOptions> CREATOR = new Creator<MediaOptions>() {
        @Override
        public MediaOptions createFromParcel(Parcel in) {
            boolean[] b = new boolean[4];
            in.readBooleanArray(b);
            return new MediaOptions(b[0], b[1], b[2], b[3]);
        }

        @Override
        public MediaOptions[] newArray(int size) {
            return new MediaOptions[size];
        }
    };
}
