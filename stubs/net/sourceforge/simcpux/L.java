// Stand-in for the log helper of the WeChat pay demo package: writes a debug log line.
package net.sourceforge.simcpux;

import android.util.Log;

public class L {
    private static final String TAG = "simcpux";

    public static void l(String msg) {
        Log.d(TAG, msg);
    }
}
