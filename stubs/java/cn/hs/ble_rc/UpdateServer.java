/*
 * Each handler reads the catalog that add() fills. answerCheck always sends the whole catalog and
 * a judged object. When several entries match, the last one in the catalog is reported. A missing
 * or non-numeric software_version_code gives a bare 400 only when an entry's model and hardware
 * codes both match, because contains() fails first on a missing code. serveFile sends the first
 * entry whose fileName equals the path after /files/, or a bare 404 if none does.
 */
package cn.hs.ble_rc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's update server, on 127.0.0.1. /update/getUpdateInfo answers from a small
 * catalog of packages, either leaving the judgement to the app (whoJudgeHasUpdate 0, the whole
 * catalog) or judging itself from the request's codes (whoJudgeHasUpdate 1); /files/NAME serves
 * each package's file with a Content-Length. The app's fixed host name reaches it because start()
 * points http.proxyHost and http.proxyPort at it.
 */
public class UpdateServer {
    /** One package of the catalog; its md5 is taken when added, so a file changed later no longer matches. */
    private static class Entry {
        int[] modelCodes;
        int[] hardwareCodes;
        int newestVersion;
        String versionName;
        String message;
        String fileName;
        byte[] file;
        String md5;
    }

    private final HttpServer server;
    private final List<Entry> catalog = new ArrayList<>();
    public boolean serverJudges;

    private UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update/getUpdateInfo", this::answerCheck);
        server.createContext("/files/", this::serveFile);
        server.start();
    }

    public static UpdateServer start() throws IOException {
        UpdateServer updateServer = new UpdateServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(updateServer.server.getAddress().getPort()));
        return updateServer;
    }

    public void stop() {
        server.stop(0);
    }

    public void add(int[] modelCodes, int[] hardwareCodes, int newestVersion, String versionName, String message,
                     String fileName, byte[] file) throws NoSuchAlgorithmException {
        Entry entry = new Entry();
        entry.modelCodes = modelCodes;
        entry.hardwareCodes = hardwareCodes;
        entry.newestVersion = newestVersion;
        entry.versionName = versionName;
        entry.message = message;
        entry.fileName = fileName;
        entry.file = file;
        entry.md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
        catalog.add(entry);
    }

    private static boolean contains(int[] codes, String code) {
        for (int each : codes) {
            if (String.valueOf(each).equals(code)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject describe(Entry entry, String host) throws JSONException {
        return new JSONObject()
                .put("modelCodes", new JSONArray(entry.modelCodes))
                .put("hardwareVersionCodes", new JSONArray(entry.hardwareCodes))
                .put("newestVersion", entry.newestVersion)
                .put("versionName", entry.versionName)
                .put("time", "2026-12-01")
                .put("focreUpdate", 0)
                .put("updateMsg", entry.message)
                .put("md5", entry.md5)
                .put("fileName", entry.fileName)
                .put("url", "http://" + host + "/files/" + entry.fileName);
    }

    private void answerCheck(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        try {
            JSONObject data = new JSONObject().put("whoJudgeHasUpdate", serverJudges ? 1 : 0);
            JSONArray all = new JSONArray();
            JSONObject judged = new JSONObject().put("hasUpdate", 0);
            for (Entry entry : catalog) {
                all.put(describe(entry, host));
                if (contains(entry.modelCodes, query.get("model_code"))
                        && contains(entry.hardwareCodes, query.get("hardware_version_code"))
                        && entry.newestVersion > Long.parseLong(query.get("software_version_code"))) {
                    judged = describe(entry, host).put("hasUpdate", 1);
                }
            }
            data.put("serverJudgeHasUpdate", judged).put("clientJudgeHasUpdate", all);
            reply(exchange, new JSONObject().put("errorCode", 200).put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        for (Entry entry : catalog) {
            if (entry.fileName.equals(name)) {
                reply(exchange, entry.file);
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
