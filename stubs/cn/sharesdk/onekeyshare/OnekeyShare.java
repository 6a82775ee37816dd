// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare: takes the share's settings; show() does nothing
// (no share service here).
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare {
    /**
     * Every setter here ignores its argument, while the library's OnekeyShare keeps these values
     * for the share it shows.
     */
    public void setSilent(boolean silent) {
    }

    public void setPlatform(String platform) {
    }

    public void setTheme(OnekeyShareTheme theme) {
    }

    public void setDialogMode() {
    }

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setUrl(String url) {
    }

    public void setComment(String comment) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setVenueName(String venueName) {
    }

    public void setVenueDescription(String venueDescription) {
    }

    public void setLatitude(float latitude) {
    }

    public void setLongitude(float longitude) {
    }

    public void show(Context context) {
    }
}
