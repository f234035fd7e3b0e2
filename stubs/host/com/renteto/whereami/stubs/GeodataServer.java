package com.renteto.whereami.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the geodata web service, which can't be had here: an HTTP server on 127.0.0.1, on a
 * free port, that answers GET /api/city.json?op=z&amp;cc=..&amp;z=.. with the places of places.csv
 * in that country and postal code, the one flagged P first. Any other query gets an empty list.
 */
public class GeodataServer implements AutoCloseable {
    private final HttpServer server;
    /** The report key (v) of the last request, or null before one. */
    public volatile String lastReportKey;

    public GeodataServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/city.json", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/city.json";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static JSONObject item(String[] p) throws JSONException {
        JSONObject item = new JSONObject()
                .put("city_name", p[Places.CITY])
                .put("city_flag", p[Places.CITY_FLAG])
                .put("phone_prefix_country", p[Places.PHONE_COUNTRY])
                .put("phone_prefix_city", p[Places.PHONE_CITY]);
        if (!p[Places.SUB_ADMIN].isEmpty())
            item.put("region_name_1", p[Places.SUB_ADMIN]);
        else if (!p[Places.REGION_CODE_1].isEmpty())
            item.put("region_code_1", p[Places.REGION_CODE_1]);
        if (!p[Places.ADMIN].isEmpty())
            item.put("region_name_2", p[Places.ADMIN]);
        else if (!p[Places.REGION_CODE_2].isEmpty())
            item.put("region_code_2", p[Places.REGION_CODE_2]);
        return item;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        lastReportKey = query.get("v");
        String postalCode = query.getOrDefault("z", "");

        List<String[]> found = new ArrayList<>();
        if ("GET".equals(exchange.getRequestMethod()) && "z".equals(query.get("op")) && !postalCode.isEmpty()) {
            for (String[] p : Places.all()) {
                if (p[Places.COUNTRY_CODE].equals(query.get("cc")) && p[Places.POSTAL].equals(postalCode))
                    found.add("P".equals(p[Places.CITY_FLAG]) ? 0 : found.size(), p);
            }
        }

        byte[] body;
        try {
            JSONArray data = new JSONArray();
            for (String[] p : found)
                data.put(item(p));
            body = new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
