/*
 * Hosts a local HTML page in a WebView and answers its data requests natively instead of over the
 * network. Requests to host ssq.proxy.local under /api/ssq/latest are intercepted, and the query's
 * n is clamped. buildPayload then fetches up to three years of draw notices, normalizes each
 * record, keeps valid draws and aggregates them into one JSON object, which becomes the response
 * body. A JavaScript bridge and a page-finished flag let the page detect that it runs inside the
 * app; the fetching and aggregation are static and share no state with the activity.
 */
package com.example.ssq;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Created in onCreate and read by onBackPressed, so it is null before onCreate runs.
     */
    private WebView webView;

    private static final String UA = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings, bridge and client are all attached before the asset page is loaded, so the
        // very first page load is already intercepted and flagged.
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Only methods marked @JavascriptInterface on AppBridge are callable from page scripts as
        // window.SSQApp.
        webView.addJavascriptInterface(new AppBridge(), "SSQApp");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, so the global flag is set again after each
                // navigation or reload.
                view.loadUrl("javascript:window.__SSQ_APP__=true;");
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (u == null || !"ssq.proxy.local".equals(u.getHost())) return null;
                String p = u.getPath();
                if (p == null || !p.startsWith("/api/ssq/latest")) return null;
                // Defaults to 300 and is clamped to 10..2000, e.g. n=5 gives 10 and n=5000 gives
                // 2000. The first "n=" followed by digits anywhere in the query is used, and a
                // value too long for int fails to parse and keeps 300.
                int n = 300;
                String q = u.getQuery();
                if (q != null) {
                    Matcher m = Pattern.compile("n=(\\d+)").matcher(q);
                    if (m.find()) {
                        try { n = Math.max(10, Math.min(Integer.parseInt(m.group(1)), 2000)); } catch (Exception ignored) {}
                    }
                }
                try {
                    return jsonResponse(buildPayload(n).toString());
                } catch (Exception e) {
                    // A failure still returns status 200 with an error key so the page can show
                    // the message; only if building that object fails does the request fall
                    // through to WebView.
                    try {
                        return jsonResponse(new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
                    } catch (Exception ee) {
                        return null;
                    }
                }
            }
        });
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * no-store keeps every request from being served out of cache, so each call fetches fresh
     * data.
     */
    private static WebResourceResponse jsonResponse(String body) {
        Map<String, String> h = new HashMap<>();
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cache-Control", "no-store");
        return new WebResourceResponse("application/json", "utf-8", 200, "OK", h,
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static String httpGet(String urlStr) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestMethod("GET");
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Referer", "https://www.cwl.gov.cn/");
        c.setRequestProperty("Accept", "application/json");
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        int code = c.getResponseCode();
        // Reads the error stream for non-2xx statuses so the caller still receives the body. Lines
        // are joined without separators, which is harmless for JSON.
        InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            return sb.toString();
        } finally {
            c.disconnect();
        }
    }

    /* ---------- 数据清洗 ---------- */

    private static long num(Object v) {
        // Strips every non-digit before parsing, so "1,234,567" gives 1234567, "-5" gives 5 and
        // "12.50" gives 1250. An empty result or one too long for long gives 0.
        if (v == null) return 0;
        String s = String.valueOf(v).replaceAll("[^0-9]", "");
        try { return s.isEmpty() ? 0 : Long.parseLong(s); } catch (Exception e) { return 0; }
    }

    /**
     * Example: "03, 11,07" gives [3, 7, 11]. Tokens that are not integers are dropped, so the list
     * can hold fewer than six numbers; buildPayload filters those draws out.
     */
    private static List<Integer> parseRed(String str) {
        List<Integer> r = new ArrayList<>();
        if (str == null) return r;
        for (String p : str.split(",")) {
            p = p.trim();
            if (p.isEmpty()) continue;
            try { r.add(Integer.parseInt(p)); } catch (Exception ignored) {}
        }
        Collections.sort(r);
        return r;
    }

    private static List<Integer> toIntList(JSONArray a) {
        List<Integer> r = new ArrayList<>();
        if (a == null) return r;
        for (int i = 0; i < a.length(); i++) r.add(a.optInt(i));
        return r;
    }

    private static long avg(List<Long> arr) {
        if (arr == null || arr.isEmpty()) return 0;
        long s = 0;
        for (long v : arr) s += v;
        // Rounds the mean half up: [1, 2] gives 1.5, which becomes 2.
        return Math.round(s / (double) arr.size());
    }

    /**
     * Maps the raw record keys code, date, week, red, blue, sales, poolmoney and prizegrades to
     * issue, date (first 10 characters), week, red, blue, sales, pool and grades.
     */
    private static JSONObject normalize(JSONObject r) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("issue", r.optString("code", ""));
        String date = r.optString("date", "");
        o.put("date", date.length() >= 10 ? date.substring(0, 10) : date);
        o.put("week", r.optString("week", ""));
        List<Integer> red = parseRed(r.optString("red", ""));
        JSONArray reds = new JSONArray();
        for (int x : red) reds.put(x);
        o.put("red", reds);
        o.put("blue", (int) num(r.opt("blue")));
        o.put("sales", num(r.opt("sales")));
        o.put("pool", num(r.opt("poolmoney")));
        JSONArray grades = new JSONArray();
        JSONArray pg = r.optJSONArray("prizegrades");
        // Always emits six [count, money] pairs indexed by type 1..6, with [0, 0] when a type is
        // absent, so the later grades index i-1 always exists; for duplicate types the first match
        // wins.
        for (int i = 1; i <= 6; i++) {
            JSONObject p = null;
            if (pg != null) for (int j = 0; j < pg.length(); j++) {
                JSONObject x = pg.optJSONObject(j);
                if (x != null && x.optInt("type") == i) { p = x; break; }
            }
            JSONArray g = new JSONArray();
            g.put(p != null ? (int) num(p.opt("typenum")) : 0);
            g.put(p != null ? num(p.opt("typemoney")) : 0);
            grades.put(g);
        }
        o.put("grades", grades);
        return o;
    }

    /** 拉取并清洗近期双色球开奖数据，取最近 n 期 */
    public static JSONObject buildPayload(int n) throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        List<JSONObject> raw = new ArrayList<>();
        // Walks back from the current year through two earlier years and stops once n raw records
        // are collected. This is counted before validation, so fewer than n may survive the
        // filter.
        for (int y = year; y >= year - 2 && raw.size() < n; y--) {
            // The issue window spans the whole year, e.g. 2024001 to 2024999, and only the first
            // page of up to 500 records is requested per year.
            String url = String.format(Locale.US,
                    "%s/cwl_admin/front/cwlkj/search/kjxx/findDrawNotice?name=ssq&issueStart=%d001&issueEnd=%d999&pageNo=1&pageSize=500",
                    System.getProperty("ssq.base", "https://www.cwl.gov.cn"), y, y);
            JSONObject data = new JSONObject(httpGet(url));
            // Only state 0 counts as success; other responses are skipped silently, while
            // unparsable JSON throws to the interceptor.
            if (data.optInt("state", -1) == 0) {
                JSONArray result = data.optJSONArray("result");
                if (result != null) for (int i = 0; i < result.length(); i++) raw.add(result.optJSONObject(i));
            }
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject r : raw) {
            JSONObject x = normalize(r);
            List<Integer> red = toIntList(x.optJSONArray("red"));
            int blue = x.optInt("blue");
            // Keeps only draws with exactly six red numbers and a blue number from 1 to 16.
            if (red.size() == 6 && blue >= 1 && blue <= 16) items.add(x);
        }
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // Compares issue codes as strings, which orders them chronologically when the
                // codes have equal length.
                return a.optString("issue").compareTo(b.optString("issue"));
            }
        });
        // Keeps the last n entries, i.e. the newest issues.
        if (items.size() > n) items = items.subList(items.size() - n, items.size());
        if (items.isEmpty()) return new JSONObject().put("error", "未获取到任何开奖数据");

        List<Long> p1 = new ArrayList<>(), p2 = new ArrayList<>();
        long totalSales = 0, totalPayout = 0;
        for (JSONObject d : items) {
            totalSales += d.optLong("sales");
            JSONArray grades = d.optJSONArray("grades");
            if (grades == null) continue;
            for (int i = 1; i <= 6; i++) {
                JSONArray g = grades.optJSONArray(i - 1);
                if (g == null) continue;
                long money = g.optLong(1);
                totalPayout += g.optLong(0) * money;
                // Only nonzero first- and second-grade amounts are collected, so draws without
                // such winners do not lower avgP1 or avgP2.
                if (i == 1 && money > 0) p1.add(money);
                if (i == 2 && money > 0) p2.add(money);
            }
        }
        // Payout as a percentage of sales, rounded to two decimals: payout 1,234 and sales 3,000
        // give 4113.3, which rounds to 4113 and becomes 41.13.
        double real = totalSales > 0 ? Math.round((double) totalPayout / totalSales * 100.0 * 100.0) / 100.0 : 0;

        JSONArray list = new JSONArray();
        String from = null, to = null;
        // Each row is a positional array: issue, date, week, red numbers joined by commas, blue,
        // sales, pool, grades. from and to end as the oldest and newest issues because items is
        // sorted.
        for (JSONObject d : items) {
            JSONArray row = new JSONArray();
            row.put(d.optString("issue"));
            row.put(d.optString("date"));
            row.put(d.optString("week"));
            JSONArray red = d.optJSONArray("red");
            StringBuilder rs = new StringBuilder();
            for (int i = 0; i < red.length(); i++) {
                if (i > 0) rs.append(",");
                rs.append(red.optInt(i));
            }
            row.put(rs.toString());
            row.put(d.optInt("blue"));
            row.put(d.optLong("sales"));
            row.put(d.optLong("pool"));
            row.put(d.optJSONArray("grades"));
            list.put(row);
            if (from == null) from = d.optString("issue");
            to = d.optString("issue");
        }

        JSONObject out = new JSONObject();
        out.put("source", "中国福利彩票官网 www.cwl.gov.cn（安卓端原生实时获取）");
        // Formats with the device's default locale and time zone.
        out.put("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        out.put("count", items.size());
        JSONArray range = new JSONArray();
        range.put(from);
        range.put(to);
        out.put("range", range);
        out.put("avgP1", avg(p1));
        out.put("avgP2", avg(p2));
        out.put("realRate", real);
        out.put("totalSales", totalSales);
        out.put("totalPayout", totalPayout);
        out.put("list", list);
        return out;
    }

    /**
     * Static, so the object handed to WebView holds no reference to the activity.
     */
    public static class AppBridge {
        @JavascriptInterface
        public boolean isApp() { return true; }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is none.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }
}
