package cloudcontrol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the cloud-control server of the radio app's subway DB sync
 * ({@code GET /cloudcontrol/v1/cellpoi} with {@code operator}, {@code outid} and
 * {@code current_version}). It serves one subway package built from a sample data file (a version
 * and lines of stations with their cells, {@code rat:tac:cellid}) on a free loopback port. A client
 * older than the package gets code 0 with {@code data} = {version, content}, content being the
 * base64 of a zip of {@code subway_lines.json} (one {oucid, line_numbers, fence_name} per cell, a
 * cell of several lines listing them comma-separated) and {@code subway_cellid.bin} (the cell
 * count, then per cell its RAT (3 LTE, 6 NR), TAC and cell id; big-endian); a current client gets
 * code 0 with no data; a request it can't read gets code 1 and a message. It keeps the requests.
 */
public final class CellPoiCloudServer implements AutoCloseable {
    public static final String PATH = "/cloudcontrol/v1/cellpoi";

    private final HttpServer mServer;
    private final long mVersion;
    private final String mContent;
    private final List<Map<String, String>> mRequests = new ArrayList<>();

    public CellPoiCloudServer(File sampleFile) throws IOException, JSONException {
        JSONObject sample = new JSONObject(
                new String(Files.readAllBytes(sampleFile.toPath()), StandardCharsets.UTF_8));
        mVersion = Long.parseLong(sample.getString("version"));
        mContent = buildPackage(sample.getJSONArray("lines"));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    /** The URL that the app's debug setting takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    public String getVersion() {
        return Long.toString(mVersion);
    }

    /** The query parameters of each request, in order. */
    public synchronized List<Map<String, String>> getRequests() {
        return new ArrayList<>(mRequests);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        synchronized (this) {
            mRequests.add(query);
        }
        JSONObject reply = new JSONObject();
        try {
            String error = check(query);
            if (error != null) {
                reply.put("code", 1).put("message", error);
            } else {
                reply.put("code", 0).put("message", "ok");
                if (Long.parseLong(query.get("current_version")) < mVersion) {
                    reply.put("data", new JSONObject().put("version", getVersion())
                            .put("content", mContent));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Null for a readable request, else what is wrong with it. */
    private static String check(Map<String, String> query) {
        String operator = query.get("operator");
        if (!"1".equals(operator) && !"2".equals(operator) && !"3".equals(operator)) {
            return "bad operator: " + operator;
        }
        String outid = query.get("outid");
        String[] parts = outid == null ? new String[0] : outid.split(":");
        if (parts.length != 4 || (!"lte".equals(parts[0]) && !"nr".equals(parts[0]))) {
            return "bad outid: " + outid;
        }
        try {
            for (int i = 1; i < 4; i++) {
                Integer.parseInt(parts[i]);
            }
            if (Long.parseLong(query.get("current_version")) < 0) {
                return "bad current_version";
            }
        } catch (NumberFormatException e) {
            return "bad outid or current_version: " + outid + ", " + query.get("current_version");
        }
        return null;
    }

    private static String buildPackage(JSONArray lines) throws IOException, JSONException {
        // Each cell with its lines, in the order the sample names them.
        Map<String, String[]> cells = new LinkedHashMap<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONArray stations = line.getJSONArray("stations");
            for (int j = 0; j < stations.length(); j++) {
                JSONObject station = stations.getJSONObject(j);
                JSONArray oucids = station.getJSONArray("cells");
                for (int k = 0; k < oucids.length(); k++) {
                    String[] cell = cells.get(oucids.getString(k));
                    cells.put(oucids.getString(k), cell == null
                            ? new String[] {line.getString("line"), station.getString("name")}
                            : new String[] {cell[0] + "," + line.getString("line"), cell[1]});
                }
            }
        }
        JSONArray json = new JSONArray();
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        DataOutputStream binOut = new DataOutputStream(bin);
        binOut.writeInt(cells.size());
        for (Map.Entry<String, String[]> cell : cells.entrySet()) {
            json.put(new JSONObject().put("oucid", cell.getKey())
                    .put("line_numbers", cell.getValue()[0]).put("fence_name", cell.getValue()[1]));
            String[] parts = cell.getKey().split(":");
            binOut.writeByte("nr".equals(parts[0]) ? 6 : 3);
            binOut.writeInt(Integer.parseInt(parts[1]));
            binOut.writeLong(Long.parseLong(parts[2]));
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(zip)) {
            zipOut.putNextEntry(new ZipEntry("subway_lines.json"));
            zipOut.write(json.toString().getBytes(StandardCharsets.UTF_8));
            zipOut.closeEntry();
            zipOut.putNextEntry(new ZipEntry("subway_cellid.bin"));
            zipOut.write(bin.toByteArray());
            zipOut.closeEntry();
        }
        return Base64.getEncoder().encodeToString(zip.toByteArray());
    }
}
