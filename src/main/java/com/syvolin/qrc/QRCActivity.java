/*
 * Activity that only shows the activity_qrc layout when it is created.
 */
package com.syvolin.qrc;

import android.app.Activity;
import android.os.Bundle;

public class QRCActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrc);
    }

}
