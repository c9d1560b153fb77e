// Stand-in for the SDK config and download server that SoLoader asks (POST /mp/getSdkPackage) and the presigned
// download URL it answers with; the real one cannot be reached from here. It serves packages from a folder laid out
// <sdk_version>/<cpu_arch>/<file>. Run on its own: java stubs/server/sdkconfig/SdkConfigServer.java PORT FOLDER
package sdkconfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers package queries by regex-reading sdk_version and cpu_arch from the POST body, picking
 * the first file by name under folder/version/arch, and replying with its MD5 and a download URL
 * built from the request's Host header. The /files/ handler then serves that URL from the same
 * folder. A missing field or an empty folder yields enable false, and a missing download file
 * yields 404.
 */
public class SdkConfigServer {
    private static final String FILES = "/files/";

    private final HttpServer server;
    private final File folder;

    public SdkConfigServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mp/getSdkPackage", this::getSdkPackage);
        server.createContext(FILES, this::download);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void getSdkPackage(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String version = jsonString(body, "sdk_version");
        String arch = jsonString(body, "cpu_arch");
        File file = version == null || arch == null ? null : packageFile(new File(new File(folder, version), arch));
        String data;
        if (file == null) {
            data = "{\"enable\":false}";
        } else {
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + FILES
                    + version + "/" + arch + "/" + file.getName();
            data = "{\"enable\":true,\"md5\":\"" + md5(file) + "\",\"file_name\":\"" + file.getName()
                    + "\",\"presigned_url\":\"" + url + "\"}";
        }
        send(exchange, 200, ("{\"code\":0,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(FILES.length()));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** The package of a version and arch: the first file, by name, in its folder; null when there is none. */
    private static File packageFile(File dir) {
        File[] files = dir.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[0];
    }

    private static String jsonString(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SdkConfigServer server = new SdkConfigServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getPort() + "/mp/getSdkPackage");
    }
}
