// Stand-in for Umeng update's com.umeng.update.UmengUpdateListener: told the result of an update check.
package com.umeng.update;

public interface UmengUpdateListener {
    /** updateStatus: 0 an update is there, 1 no update, 3 timed out. */
    void onUpdateReturned(int updateStatus, UpdateResponse updateResponse);
}
