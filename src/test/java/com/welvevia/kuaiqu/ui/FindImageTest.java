/*
 * Checks image search from both kinds of query against an ApiServer started per test, after
 * clearing the logins held by SYWUser and WeixinUser and emptying the save folder. search()
 * presses find, waits for the results screen to be started and returns the found list from its
 * "DATA" bundle, so a query must be set first. The word test rebuilds the results screen from that
 * list, follows one item to the preview and tries to download it as an anonymous user, a plain
 * user and a VIP. The picture test checks that the search carried the picked file's size and
 * colour.
 */
package com.welvevia.kuaiqu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.server.ApiServer;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.SecurityUtil;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.model.BaiduImageInfo;

import java.io.File;
import java.util.ArrayList;

import net.sourceforge.simcpux.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Find an image: FindOriginalActivity asks the image-search host (the server stand-in), the results
 * show in ShowBaiduImageActivity, one previews in MultiImagePreviewActivity and downloads for a VIP.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindImageTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
        WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
        for (File f : KuaiquTests.saved()) {
            f.delete();
        }
    }

    private static ArrayList<BaiduImageInfo> search(FindOriginalActivity find) throws Exception {
        find.findViewById(R.id.find_button).performClick();
        KuaiquTests.await(() -> shadowOf(find).peekNextStartedActivity() != null);
        Intent shown = shadowOf(find).getNextStartedActivity();
        assertEquals(ShowBaiduImageActivity.class.getName(), shown.getComponent().getClassName());
        // The list is read from the intent rather than from a screen, so callers see exactly what
        // was sent.
        return shown.getBundleExtra("DATA").getParcelableArrayList("all_find");
    }

    @Test
    public void findsByWordsPreviewsAndDownloadsOnlyForAVip() throws Exception {
        FindOriginalActivity find = Robolectric.buildActivity(FindOriginalActivity.class).setup().get();
        find.findViewById(R.id.find_button).performClick();
        // With neither a picture nor words, the find button only toasts.
        assertEquals("请先选择图片或输入文字", ShadowToast.getTextOfLatestToast());

        ((EditText) find.findViewById(R.id.find_words)).setText("cat");
        ArrayList<BaiduImageInfo> found = search(find);
        // The server answers this word query with four results; one result's width is compared
        // with the downloaded file at the end.
        assertEquals(4, found.size());
        assertEquals(640, found.get(3).width);

        // The results intent is rebuilt with the same list and keys the find screen used.
        Intent results = new Intent(find, ShowBaiduImageActivity.class);
        Bundle data = new Bundle();
        data.putParcelableArrayList("all_find", found);
        results.putExtra("DATA", data);
        ShowBaiduImageActivity grid = Robolectric.buildActivity(ShowBaiduImageActivity.class, results).setup().get();
        GridView gridView = (GridView) grid.findViewById(R.id.common_gridview);
        assertEquals(4, gridView.getAdapter().getCount());
        // Clicking position 1 puts that result's objURL first in the "AllSelected" list inside the
        // preview's "All_Select" bundle.
        gridView.performItemClick(null, 1, 1);
        Intent preview = shadowOf(grid).getNextStartedActivity();
        Bundle selected = preview.getBundleExtra("All_Select");
        assertEquals(found.get(1).objURL, selected.getStringArrayList("AllSelected").get(0));

        MultiImagePreviewActivity pager = Robolectric.buildActivity(MultiImagePreviewActivity.class, preview).setup().get();
        pager.findViewById(R.id.photo_bt_del).performClick(); // "下载此图" without a login
        assertEquals(pager.getString(R.string.need_to_login), ShadowToast.getTextOfLatestToast());
        String name = "finder" + System.nanoTime() % 100000;
        server.addUser(name, "pw");
        // Logs in through the web API directly, with the password encrypted under the MD5 digest
        // of the user name.
        assertTrue(LoginUserManager.loginWebApi(MyConstance.SYSTEMUSER_LOGIN_URL, name,
                SecurityUtil.encrypt("pw", MD5.getMessageDigest(name.getBytes()))));
        pager.findViewById(R.id.photo_bt_del).performClick(); // logged in, not a VIP
        assertEquals(pager.getString(R.string.need_to_vip), ShadowToast.getTextOfLatestToast());
        // Neither refusal may write a file.
        assertEquals(0, KuaiquTests.saved().length);

        // The user is made VIP on the server and then logged in again, so the client reads the new
        // status.
        server.makeVip(name, 30);
        assertTrue(LoginUserManager.loginWebApi(MyConstance.SYSTEMUSER_LOGIN_URL, name,
                SecurityUtil.encrypt("pw", MD5.getMessageDigest(name.getBytes()))));
        pager.findViewById(R.id.photo_bt_del).performClick();
        KuaiquTests.await(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = KuaiquTests.saved();
        assertEquals(1, saved.length);
        // The saved image has the chosen result's width, which ties the file to that download.
        assertEquals(found.get(1).width, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
    }

    @Test
    public void findsByAPictureItsColourAndShape() throws Exception {
        File photo = KuaiquTests.picture(new File(AllConstanceData.ImageTmepPath), "find.png", 100, 50, Color.rgb(200, 40, 40));
        FindOriginalActivity find = Robolectric.buildActivity(FindOriginalActivity.class).setup().get();
        find.findViewById(R.id.select_picture_find).performClick();
        Intent picker = shadowOf(find).getNextStartedActivity();
        assertEquals(SelectOriginalPictruesActivity.class.getName(), picker.getComponent().getClassName());
        // Result code 1 with an "image_path" extra is what the picker returns for a pick, as
        // InpaintTest also checks.
        shadowOf(find).receiveResult(picker, 1, new Intent().putExtra("image_path", photo.getPath()));

        BaiduImageInfo same = search(find).get(1);
        assertEquals(100, same.width);
        assertEquals(50, same.height);
        // c82828 is rgb(200,40,40) in hex, so the query URL carried the picture's colour.
        assertTrue(same.objURL, same.objURL.contains("c=c82828"));
    }
}
