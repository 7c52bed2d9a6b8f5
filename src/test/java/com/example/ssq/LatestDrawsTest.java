/*
 * Runs MainActivity under Robolectric and asks its WebViewClient for the proxy host's
 * /api/ssq/latest path, with a local DrawNoticeServer behind the ssq.base system property. The
 * first test checks how notices become the aggregated JSON payload: malformed draws are left out,
 * the newest ten are kept oldest-first, numbers are normalised and totals computed. The second
 * checks error bodies and the null result that lets other URLs load normally. serve must run
 * before intercept so the property points at a live server, and tearDown undoes both.
 */
package com.example.ssq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.example.ssq.stub.DrawNoticeServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LatestDrawsTest {

    /**
     * Codes and dates use the running year, since the stub returns only records whose code lies
     * between the issueStart and issueEnd it is asked for.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    private DrawNoticeServer server;

    @After
    public void tearDown() {
        // Clearing ssq.base keeps a later test from reaching a closed port; the failure test stops
        // the server itself and nulls the field first.
        if (server != null) server.stop();
        System.clearProperty("ssq.base");
    }

    /** Asks the activity's own WebViewClient, as the WebView would, for the given URL. */
    private static WebResourceResponse intercept(String url) {
        // A fresh activity is built for each call, and its content view is the WebView whose
        // client is asked.
        WebView webView = (WebView) shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getContentView();
        // Only the URL matters to the client here; the other members just satisfy the interface
        // with a plain GET.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    private static JSONObject body(WebResourceResponse r) throws Exception {
        // Error payloads are also expected as 200 JSON, so every response passed to body must have
        // that status and type.
        assertEquals(200, r.getStatusCode());
        assertEquals("application/json", r.getMimeType());
        return new JSONObject(new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static JSONObject draw(int no, String red, int blue, String firstPrize, String secondPrize) throws Exception {
        // Three grades are given and the payload pads them to six; commas in values such as 1,000
        // and 3,000 are parsed away.
        JSONArray grades = new JSONArray()
                .put(new JSONObject().put("type", 1).put("typenum", "1").put("typemoney", firstPrize))
                .put(new JSONObject().put("type", 2).put("typenum", "2").put("typemoney", secondPrize))
                .put(new JSONObject().put("type", 3).put("typenum", "1,000").put("typemoney", "3,000"));
        // The code is the year followed by three digits, so 3 gives YEAR003; the payload drops the
        // bracketed weekday suffix from the date.
        return new JSONObject().put("code", String.format("%d%03d", YEAR, no))
                .put("date", String.format("%d-01-%02d(二)", YEAR, no)).put("week", "二")
                .put("red", red).put("blue", String.valueOf(blue))
                .put("sales", "10,000").put("poolmoney", "1,234").put("prizegrades", grades);
    }

    private void serve(JSONArray records) throws Exception {
        server = DrawNoticeServer.start(records);
        System.setProperty("ssq.base", server.base());
    }

    @Test
    public void latestDrawsAreAggregatedFromTheNotices() throws Exception {
        // Draw 14 has blue 17 and draw 13 only five reds; the expected range shows both are left
        // out.
        JSONArray records = new JSONArray()
                .put(draw(14, "01,02,03,04,05,06", 17, "9", "9"))
                .put(draw(13, "01,02,03,04,05", 1, "9", "9"));
        for (int no = 12; no >= 1; no--) {
            // Only draw 12 (first prize 6, second 2) and draw 11 (first prize 5) pay anything in
            // the top two grades.
            records.put(draw(no, "33,01,12,05,20,07", no, no == 11 ? "5" : no == 12 ? "6" : "0", no == 12 ? "2" : "0"));
        }
        serve(records);

        JSONObject d = body(intercept("https://ssq.proxy.local/api/ssq/latest?n=5"));

        // n=5 still gives ten draws, 3 through 12, the newest valid ones in ascending order.
        assertEquals(10, d.getInt("count"));
        assertEquals("[\"" + YEAR + "003\",\"" + YEAR + "012\"]", d.getJSONArray("range").toString());
        JSONArray list = d.getJSONArray("list");
        assertEquals(10, list.length());
        // Reds come back sorted numerically without zero padding, and blue, sales and pool become
        // numbers.
        assertEquals("[\"" + YEAR + "003\",\"" + YEAR + "-01-03\",\"二\",\"1,5,7,12,20,33\",3,10000,1234,"
                + "[[1,0],[2,0],[1000,3000],[0,0],[0,0],[0,0]]]", list.getJSONArray(0).toString());
        assertEquals(YEAR + "012", list.getJSONArray(9).getString(0));
        // Draws 12 and 11 have nonzero first prizes 6 and 5, whose mean 5.5 is asserted as 6;
        // second prize 2 appears only in draw 12.
        assertEquals(6, d.getLong("avgP1"));
        assertEquals(2, d.getLong("avgP2"));
        // Ten draws times 10,000 sales each.
        assertEquals(100000, d.getLong("totalSales"));
        // Ten times 1,000 × 3,000 is 30,000,000; adding 1×6 + 1×5 for first prize and 2×2 for
        // second gives 30,000,015.
        assertEquals(30000015, d.getLong("totalPayout"));
        // 30,000,015 over 100,000 is 300.00015, which as a percentage is 30000.015, rounded to two
        // places.
        assertEquals(30000.02, d.getDouble("realRate"), 0);
    }

    @Test
    public void failuresAnswerWithAnErrorOrFallThrough() throws Exception {
        // The single record's blue of 0 leaves no usable draw, so an error object is expected.
        serve(new JSONArray().put(draw(1, "01,02,03,04,05,06", 0, "0", "0")));
        assertEquals("{\"error\":\"未获取到任何开奖数据\"}", body(intercept("https://ssq.proxy.local/api/ssq/latest")).toString());

        server.stop();
        server = null;
        // Binding port 0 and then closing the socket leaves a free port with nothing listening, so
        // the fetch fails and must still produce an error body.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("ssq.base", "http://127.0.0.1:" + closed.getLocalPort());
        }
        assertTrue(body(intercept("https://ssq.proxy.local/api/ssq/latest?n=20")).has("error"));

        // Another host or another path returns null, so the WebView loads it itself.
        assertNull(intercept("https://example.org/api/ssq/latest"));
        assertNull(intercept("https://ssq.proxy.local/api/other"));
    }
}
