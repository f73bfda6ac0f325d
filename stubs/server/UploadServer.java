/*
 * STAND-IN for the upload server, which can't be had: it takes UploadFileTask's multipart POST
 * (fields "qr" and "image"), keeps the PDF under its folder by the code, and answers as the app
 * expects: {"result":"Image uploaded!"}, or {"result":"..."} saying what was wrong.
 *
 * Start: java stubs/server/UploadServer.java PORT [FOLDER]   (listens on 127.0.0.1:PORT)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    public static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    public static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        HttpServer server = start(Integer.parseInt(args[0]), folder);
        System.out.println("Upload server on http://127.0.0.1:" + server.getAddress().getPort() + "/ keeping PDFs in " + folder);
    }

    /** Port 0 takes a free one. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> reply(exchange, receive(exchange, folder)));
        server.start();
        return server;
    }

    public static String receive(HttpExchange exchange, File folder) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return "Only POST is taken";
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundary.find()) {
            return "The request is not multipart/form-data";
        }
        Map<String, byte[]> fields = parts(readAll(exchange.getRequestBody()), boundary.group(1));
        String code = fields.containsKey("qr") ? new String(fields.get("qr"), StandardCharsets.UTF_8).trim() : "";
        byte[] image = fields.get("image");
        if (code.isEmpty()) {
            return "No QR code was sent";
        }
        if (image == null || !new String(image, 0, Math.min(5, image.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            return "The image is not a PDF";
        }
        File codeFolder = new File(folder, code.replaceAll("[^A-Za-z0-9._-]", "_"));
        codeFolder.mkdirs();
        Files.write(new File(codeFolder, "upload-" + System.currentTimeMillis() + ".pdf").toPath(), image);
        return "Image uploaded!";
    }

    /** The form's fields by name: each part's bytes between its blank line and the next boundary. */
    public static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headers = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headers);
            int blank = text.indexOf("\r\n\r\n", headers);
            if (next < 0 || blank < 0 || blank > next) {
                break;
            }
            Matcher name = NAME.matcher(text.substring(headers, blank));
            if (name.find()) {
                fields.put(name.group(1), java.util.Arrays.copyOfRange(body, blank + 4, next));
            }
            start = next + 2;
        }
        return fields;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, String result) throws IOException {
        byte[] json = ("{\"result\":\"" + result + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
