/*
 * Writes two pictures of different sizes into the save folder and checks that the finished-works
 * grid lists both. It then opens the preview pager on both paths and pages from the first to the
 * second. Pages load asynchronously, so the test polls for the first page's image, found by its
 * path tag, and for the counter text, instead of reading them at once.
 */
package com.welvevia.kuaiqu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvevia.kuaiqu.data.AllConstanceData;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Finished works: the save folder's files in FinishDealActivity, previewed in PicturesPreviewActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishedWorksTest {

    @Test
    public void listsTheSavedWorksAndPagesThroughThem() throws Exception {
        // Emptied first so that the grid count is exactly the two files written here.
        for (File f : KuaiquTests.saved()) {
            f.delete();
        }
        File first = KuaiquTests.picture(new File(AllConstanceData.SavePath), "work1.png", 80, 60, Color.RED);
        // The sizes 80x60 and 60x80 let the test tell which picture a page shows by its intrinsic
        // width.
        File second = KuaiquTests.picture(new File(AllConstanceData.SavePath), "work2.png", 60, 80, Color.YELLOW);

        FinishDealActivity works = Robolectric.buildActivity(FinishDealActivity.class).setup().get();
        assertEquals(2, ((GridView) works.findViewById(R.id.finished_grid)).getAdapter().getCount());

        ArrayList<String> paths = new ArrayList<String>();
        paths.add(first.getPath());
        paths.add(second.getPath());
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("AllSelected", paths);
        // The preview takes its paths in the same "All_Select" bundle with an "AllSelected" list
        // that the search results screen sends.
        Intent intent = new Intent().putExtra("All_Select", bundle);
        PicturesPreviewActivity preview = Robolectric.buildActivity(PicturesPreviewActivity.class, intent).setup().get();
        TextView counter = (TextView) preview.findViewById(R.id.tv_num_of_images);
        assertEquals("1/2", counter.getText().toString());
        // The button that downloads in the search preview is hidden for saved works.
        assertEquals(View.GONE, preview.findViewById(R.id.photo_bt_del).getVisibility());
        ViewPager pager = (ViewPager) preview.findViewById(R.id.viewpager);
        KuaiquTests.await(() -> {
            View page = pager.findViewWithTag(first.getPath());
            return page != null && ((ImageView) page.findViewById(R.id.image)).getDrawable() != null
                    && ((ImageView) page.findViewById(R.id.image)).getDrawable().getIntrinsicWidth() == 80;
        });
        // Moving to the second page updates the counter to "2/2"; confirm then finishes the
        // screen.
        pager.setCurrentItem(1);
        KuaiquTests.await(() -> "2/2".equals(counter.getText().toString()));
        preview.findViewById(R.id.btn_to_confirm).performClick();
        assertTrue(preview.isFinishing());
    }
}
