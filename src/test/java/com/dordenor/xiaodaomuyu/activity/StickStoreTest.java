/*
 * Tests the sticker store against a class tree served by TemplateEndpoints. Before each test it
 * builds the tree and adds one sticker each to class 17 and class 51. It also resets StickManager
 * and creates the temporary image folder. openStore builds StickActivity and waits until its first
 * fragment has a view. The tests then tap a sticker and check what the store hands back: RESULT_OK
 * with a bitmapPath, a login toast, or a rebuilt tab bar. waitFor and png come from
 * TemplateStoreTest.
 */
package com.dordenor.xiaodaomuyu.activity;

import static com.dordenor.xiaodaomuyu.activity.TemplateStoreTest.png;
import static com.dordenor.xiaodaomuyu.activity.TemplateStoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.ui.view.HorizontalListView;
import com.dordenor.xiaodaomuyu.ui.view.store.OriginalStickFragment;
import com.dordenor.xiaodaomuyu.ui.view.store.StickGridViewContentAdapter;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.StickManager;
import com.syvolin.server.ApiServer;
import com.syvolin.server.TemplateEndpoints;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The sticker store: classes as tabs, a sticker's bitmap back to the caller, the VIP class, an unreachable server. */
@RunWith(RobolectricTestRunner.class)
public class StickStoreTest {

    /**
     * Tree: 14 is the root; 15 and 20 sit under it; 16 and 51 sit under 15; 17 sits under 16.
     */
    @Before
    public void serveStickers() throws Exception {
        ApiServer.start();
        TemplateEndpoints.clear();
        TemplateEndpoints.addClass(14, 0, "贴纸");
        TemplateEndpoints.addClass(15, 14, "推荐");
        TemplateEndpoints.addClass(20, 14, "文字");
        TemplateEndpoints.addClass(16, 15, "热门");
        TemplateEndpoints.addClass(51, 15, "VIP");
        TemplateEndpoints.addClass(17, 16, "节日");
        TemplateEndpoints.addSticker(17, "灯笼", png());
        TemplateEndpoints.addSticker(51, "皇冠", png());
        new StickManager().clearStickManager();
        new File(CoverImageManager.ImageTempPath).mkdirs();
    }

    /**
     * Fragments only exist after the store's load finishes. waitFor lets the main looper run until
     * the first one has a view.
     */
    private static StickActivity openStore() throws Exception {
        StickActivity store = Robolectric.buildActivity(StickActivity.class).setup().get();
        waitFor(() -> !store.getSupportFragmentManager().getFragments().isEmpty()
                && store.getSupportFragmentManager().getFragments().get(0).getView() != null);
        return store;
    }

    private static GridView sectionGrid(Fragment page) {
        return page.getView().findViewById(R.id.classify_grid);
    }

    /**
     * A real row view for position 0 is built and passed to the click, so the listener sees the
     * same kind of view a user tap would give. The id argument is 0.
     */
    private static void tapFirst(GridView grid) {
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
    }

    @Test
    public void aStickersBitmapPathComesBack() throws Exception {
        StickActivity store = openStore();
        // The tree above must give exactly two tabs.
        assertEquals(2, ((ViewPager) store.findViewById(R.id.viewPager)).getAdapter().getCount());
        GridView grid = sectionGrid(store.getSupportFragmentManager().getFragments().get(0));
        // Image URLs arrive after the grid is filled, so the test waits until the first item has
        // one before tapping it.
        waitFor(() -> grid.getAdapter() != null
                && ((StickGridViewContentAdapter) grid.getAdapter()).getBsList().get(0).getImg_url() != null);
        tapFirst(grid);
        waitFor(store::isFinishing);
        // The result carries the path of a non-empty file that getStickEncrypt can read back.
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        String path = shadowOf(store).getResultIntent().getStringExtra("bitmapPath");
        assertTrue(new File(path).length() > 0);
        assertNotNull(CoverImageManager.getStickEncrypt(path));
    }

    @Test
    public void theFestivalTabNeedNotComeFirst() throws Exception {
        // The comparator gives 1 to class 15 and 0 to every other class. List.sort is stable, so
        // class 15 moves to the end while the rest keep their order. The store must still build
        // its pages.
        TemplateEndpoints.classes.sort(Comparator.comparingInt(c -> c.id == 15 ? 1 : 0));
        StickActivity store = openStore();
        ((ViewPager) store.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Page 1 is selected and the fragment is found by type rather than by index, since the
        // class order changed.
        Fragment page = store.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OriginalStickFragment).findFirst().get();
        GridView grid = sectionGrid(page);
        waitFor(() -> grid.getAdapter() != null
                && ((StickGridViewContentAdapter) grid.getAdapter()).getBsList().get(0).getImg_url() != null);
        tapFirst(grid);
        waitFor(store::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
    }

    @Test
    public void aStickerComesBackFromTheMorePageOfClassTwo() throws Exception {
        // Class 2 is added under 16 with one sticker. Its row is found by its title text, and that
        // row's "more" button opens a detail screen built from the started intent.
        TemplateEndpoints.addClass(2, 16, "春节");
        TemplateEndpoints.addSticker(2, "福", png());
        StickActivity store = openStore();
        View festival = store.getSupportFragmentManager().getFragments().get(0).getView();
        ArrayList<View> titles = new ArrayList<>();
        festival.findViewsWithText(titles, "春节", View.FIND_VIEWS_WITH_TEXT);
        ((View) titles.get(0).getParent()).findViewById(R.id.classify_more).performClick();
        StickDetailActivity detail = Robolectric.buildActivity(StickDetailActivity.class,
                shadowOf(store).getNextStartedActivity()).setup().get();
        GridView grid = detail.findViewById(R.id.getStickDetailGridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        tapFirst(grid);
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void theVipClassNeedsALogin() throws Exception {
        StickActivity store = openStore();
        Fragment page = store.getSupportFragmentManager().getFragments().get(0);
        HorizontalListView classes = page.getView().findViewById(R.id.second_class_list_view);
        // Calls the click listener directly for entry 1 of the second-level list. The test expects
        // that entry's grid to hold one sticker and a tap on it to need a login.
        classes.getOnItemClickListener().onItemClick(classes, null, 1, 1);
        GridView grid = sectionGrid(page);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        tapFirst(grid);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Without a login the tap shows need_to_login and the store stays open with no result.
        assertEquals(store.getString(R.string.need_to_login), ShadowToast.getTextOfLatestToast());
        assertFalse(store.isFinishing());
    }

    @Test
    public void anEmptyReplyKeepsTheCachedClasses() throws Exception {
        // The first open loads the classes and is then closed. With the server down and
        // StickManager reset, a second open must still show the same two tabs.
        openStore().finish();
        TemplateEndpoints.down = true;
        new StickManager().clearStickManager();
        StickActivity store = openStore();
        assertEquals(2, ((ViewPager) store.findViewById(R.id.viewPager)).getAdapter().getCount());
    }
}
