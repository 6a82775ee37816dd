/*
 * Builds QRCActivity and checks that its layout and view ids resolve through this package's R, and
 * that its app_name string is the same one the app's main R resolves.
 */
package com.syvolin.qrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCActivityTest {

    @Test
    public void layoutResolvesThroughTheFixedIds() {
        QRCActivity activity = Robolectric.buildActivity(QRCActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.activity_qrc));
        // The layout id must map back to the entry name activity_qrc.
        assertEquals("activity_qrc", activity.getResources().getResourceEntryName(R.layout.activity_qrc));
        assertEquals(activity.getString(R.string.app_name),
                activity.getResources().getString(com.dordenor.xiaodaomuyu.R.string.app_name));
    }
}
