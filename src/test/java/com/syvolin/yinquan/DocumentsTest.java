/*
 * Runs the document list and detail screens against a local ApiServer that DocumentEndpoints fills
 * with documents. The list's state is read back from DocumentFactory's static paging fields, so
 * setup resets them and clears the server's documents before each test. waitFor polls a condition
 * while running the main looper, since loading finishes on callbacks posted to it.
 */
package com.syvolin.yinquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syvolin.model.DocumentFactory;
import com.syvolin.server.ApiServer;
import com.syvolin.server.DocumentEndpoints;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Before
    public void serveDocuments() throws Exception {
        ApiServer.start();
        DocumentEndpoints.documents.clear();
        // Minus one is no count the server reports, so a wait for total 0 or 8 cannot pass on a
        // value left by an earlier test.
        DocumentFactory.total = DocumentFactory.per_page = DocumentFactory.current_page = -1;
    }

    /**
     * Checks the condition every 20 ms for up to ten seconds, and idles the main looper between
     * checks so posted work can change the answer. Once the deadline passes, the assert fails the
     * test.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Items of the list without the refresh row, the header and the load-more row. */
    static int documentsShown(XRecyclerView list) {
        // Example: with five documents loaded the adapter reports 8 items, and 8 minus 3 gives 5.
        return list.getAdapter().getItemCount() - 3;
    }

    /**
     * An exact 720x4000 size gives the list room to lay out its rows, so view holders exist and
     * the list can tell it has reached its end.
     */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 4000);
    }

    /**
     * A drag from y 10 to y 600 within 30 ms pulls the list down far enough to start a refresh.
     */
    private static void pullDown(XRecyclerView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    @Test
    public void listShowsTheServersDocumentsRefreshesLoadsMoreAndOpensOne() throws Exception {
        for (int i = 1; i <= 7; i++) {
            DocumentEndpoints.add("Lesson " + i, "Teacher", "<p>Step " + i + "</p>");
        }
        MainYinQuanActivity activity = Robolectric.buildActivity(MainYinQuanActivity.class).setup().get();
        final XRecyclerView list = activity.findViewById(R.id.document_list);
        // Seven documents exist but the first page shows five, so leftDocumentCount gives 7 − 5 =
        // 2.
        waitFor(() -> list.getAdapter() != null && documentsShown(list) == 5);
        assertEquals(2, DocumentFactory.leftDocumentCount());

        DocumentEndpoints.add("Lesson 8", "Teacher", "<p>Step 8</p>");
        // An eighth document is added before the pull, so the refresh picks up a total of 8.
        pullDown(list);
        waitFor(() -> DocumentFactory.total == 8);

        layOut(list);
        // With the list laid out and scrolled to its end, going idle loads the next page, which
        // fills it to all eight.
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        waitFor(() -> documentsShown(list) == 8);

        layOut(list);
        // Position 2 is the first document, after the refresh row and the header at positions 0
        // and 1.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(2);
        assertEquals("Lesson 1", ((TextView) row.itemView.findViewById(R.id.article_title)).getText().toString());
        row.itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The first document added gets id "1", and the row passes it and the title to the detail
        // screen.
        assertEquals("1", detail.getStringExtra("ID"));
        assertEquals("Lesson 1", detail.getStringExtra("DOCUMENT_TITLE"));
    }

    @Test
    public void detailLoadsTheDocumentsContentPage() throws Exception {
        DocumentEndpoints.add("Crop a video", "Teacher", "<p>Draw a box, then save.</p>");
        Intent intent = new Intent().putExtra("ID", "1").putExtra("DOCUMENT_TITLE", "Crop a video");
        DocumentDetailActivity activity = Robolectric.buildActivity(DocumentDetailActivity.class, intent).setup().get();
        assertEquals("Crop a video", ((TextView) activity.findViewById(R.id.document_title)).getText().toString());
        String url = shadowOf((android.webkit.WebView) activity.findViewById(R.id.document_content)).getLastLoadedUrl();
        // The WebView loads a page from the local server; fetching that URL again must return the
        // document's HTML body.
        assertTrue(url, url.startsWith(ApiServer.start().url()));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Draw a box, then save."));
        }
    }

    @Test
    public void anEmptyListOrAFailedFetchShowsNoDocuments() throws Exception {
        MainYinQuanActivity activity = Robolectric.buildActivity(MainYinQuanActivity.class).setup().get();
        final XRecyclerView list = activity.findViewById(R.id.document_list);
        // With no documents on the server, the first fetch sets total to 0 and the list shows
        // nothing beyond its three fixed rows.
        waitFor(() -> DocumentFactory.total == 0);
        assertEquals(0, documentsShown(list));
        assertEquals(0, DocumentFactory.leftDocumentCount());

        // A request the host refuses (a page that is no number): no documents, paging kept.
        DocumentEndpoints.add("Lesson 1", "Teacher", "<p>Step 1</p>");
        // A page value of "first" is not a number, so the request fails. The call returns an empty
        // list and leaves total at 0, even though a document now exists.
        assertEquals(0, DocumentFactory.getFirstDocuments(activity, "first", "5", false, true).size());
        assertEquals(0, DocumentFactory.total);
    }
}
