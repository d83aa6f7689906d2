/*
 * Decrypts the q parameter into key=value fields, then answers from only ae and ve: result 3 below
 * minAppVersion, 1 when ve equals coreVersion, otherwise 2 with the zip URL; wxappid and config
 * are fixed strings, the update URL names a path it does not serve, and undecodable or incomplete
 * requests get 400.
 */
package stubs;

import app.share.constants.CodeTable;
import com.share.sdk.utils.CipherHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the app's config server, which can't be had. It answers FitstActivity.requestConfig in the
// app's own encoding (URL-safe Base64 of CipherHelper's bytes, CodeTable.cipherKey) and serves the web
// core zip, made from stubs/config/core/index.html with the password FitstActivity opens it with.
// Listens on 127.0.0.1.
public class ConfigServer {
    public static final String CORE_PASSWORD = "v1v1v1";
    public static final String WX_APP_ID = "wxstub";
    public static final String CONFIG = "stubconfig";
    public Map<String, String> lastRequest;
    private final String coreVersion;
    private final int minAppVersion;
    private final HttpServer server;
    private final File coreZip;

    // coreVersion: the web core it serves; minAppVersion: the lowest app_ve it accepts
    public ConfigServer(String coreVersion, int minAppVersion) throws IOException {
        this.coreVersion = coreVersion;
        this.minAppVersion = minAppVersion;
        coreZip = new File(Files.createTempDirectory("core").toFile(), "core.zip");
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        params.setFileNameInZip("core/index.html");
        new ZipFile(coreZip, CORE_PASSWORD.toCharArray()).addFile(new File("stubs/config/core/index.html"), params);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", this::config);
        server.createContext("/core.zip", exchange -> reply(exchange, 200, Files.readAllBytes(coreZip.toPath())));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        try {
            byte[] key = CodeTable.cipherKey.getBytes("UTF-8");
            String query = exchange.getRequestURI().getRawQuery().substring("q=".length());
            Map<String, String> request = new HashMap<>();
            for (String pair : new String(new CipherHelper().decrypt(Base64.getUrlDecoder().decode(query), key), "UTF-8").split("&")) {
                String[] field = pair.split("=", 2);
                request.put(field[0], field[1]);
            }
            lastRequest = request;
            JSONObject answer = new JSONObject();
            if (Integer.parseInt(request.get("ae")) < minAppVersion) {
                answer.put("result", 3).put("updateurl", url() + "update");
            } else {
                answer.put("wxappid", WX_APP_ID).put("config", CONFIG);
                if (coreVersion.equals(request.get("ve"))) {
                    answer.put("result", 1);
                } else {
                    answer.put("result", 2).put("app_core_url", url() + "core.zip").put("app_core_version", coreVersion);
                }
            }
            reply(exchange, 200, Base64.getUrlEncoder().withoutPadding().encode(new CipherHelper().encrypt(answer.toString().getBytes("UTF-8"), key)));
        } catch (Exception e) {
            reply(exchange, 400, "bad request".getBytes("UTF-8"));
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
