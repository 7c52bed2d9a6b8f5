/*
 * Stand-in for the draw-notice server that MainActivity.buildPayload reads, which cannot be reached
 * here. It serves the draw records handed to it at start on 127.0.0.1 and a free port: GET on the
 * findDrawNotice path answers {"state":0,"result":[…]} with the records of the asked name whose code
 * lies from issueStart to issueEnd, page pageNo of pageSize. Point the system property ssq.base at
 * base() to use it.
 */
package com.example.ssq.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DrawNoticeServer {

    private final HttpServer server;

    private DrawNoticeServer(HttpServer server) {
        this.server = server;
    }

    /** Starts serving the given ssq records, each shaped as the real server's result entries. */
    public static DrawNoticeServer start(JSONArray records) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cwl_admin/front/cwlkj/search/kjxx/findDrawNotice", ex -> {
            byte[] body;
            try {
                body = answer(records, query(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return new DrawNoticeServer(server);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String answer(JSONArray records, Map<String, String> q) throws JSONException {
        long start = Long.parseLong(q.get("issueStart")), end = Long.parseLong(q.get("issueEnd"));
        int pageNo = Integer.parseInt(q.get("pageNo")), pageSize = Integer.parseInt(q.get("pageSize"));
        JSONArray result = new JSONArray();
        int skip = (pageNo - 1) * pageSize;
        for (int i = 0; "ssq".equals(q.get("name")) && i < records.length() && result.length() < pageSize; i++) {
            JSONObject r = records.getJSONObject(i);
            long code = Long.parseLong(r.getString("code"));
            if (code >= start && code <= end && skip-- <= 0) result.put(r);
        }
        return new JSONObject().put("state", 0).put("result", result).toString();
    }

    /** The address to put in ssq.base, e.g. http://127.0.0.1:41234. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
