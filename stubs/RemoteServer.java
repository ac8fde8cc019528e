/*
 * Stand-in for the remote servers a licence names (key store, documents origin and destination)
 * and for the footprint server, which can't be had here. JDK only, listening on 127.0.0.1:
 *
 *   java stubs/RemoteServer.java <folder> <port>
 *
 * GET /<name>            serves <folder>/<name> as an attachment, or 404.
 * POST multipart         saves each file part as <folder>/received/<filename>.
 * POST application/json  appends the body as one line to <folder>/footprints.jsonl.
 *
 * Prints one line per request: method, path, headers and, for a multipart post, its fields.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteServer {

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private static Path folder;

    public static void main(String[] args) throws IOException {
        folder = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("Listening on 127.0.0.1:" + args[1] + ", serving " + folder.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String line = method + " " + path + " " + new TreeMap<>(exchange.getRequestHeaders());

        if (method.equals("GET")) {
            Path file = folder.resolve(path.substring(1));
            System.out.println(line);
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
            exchange.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, exchange.getResponseBody());
        } else if (method.equals("POST") && type.startsWith("multipart/form-data")) {
            Matcher boundary = BOUNDARY.matcher(type);
            boundary.find();
            System.out.println(line + " fields " + saveParts(exchange.getRequestBody().readAllBytes(), boundary.group(1)));
            exchange.sendResponseHeaders(200, -1);
        } else if (method.equals("POST") && type.startsWith("application/json")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(line + " " + body);
            Files.writeString(folder.resolve("footprints.jsonl"), body.replace("\n", " ") + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            exchange.sendResponseHeaders(200, -1);
        } else {
            System.out.println(line);
            exchange.sendResponseHeaders(400, -1);
        }
    }

    /**
     * Saves the file parts under received/ and returns every field: text fields with their value,
     * file fields with their file name. ISO-8859-1 keeps each byte as one char, so files stay
     * byte for byte.
     */
    private static Map<String, String> saveParts(byte[] body, String boundary) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split(Pattern.quote("--" + boundary));

        // The first piece is the preamble and the last one the closing "--".
        for (int i = 1; i < parts.length - 1; i++) {
            String part = parts[i].substring(2);
            int end = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, end);
            String content = part.substring(end + 4, part.length() - 2);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            name.find();

            if (filename.find()) {
                Path received = Files.createDirectories(folder.resolve("received"));
                Files.write(received.resolve(Path.of(filename.group(1)).getFileName()), content.getBytes(StandardCharsets.ISO_8859_1));
                fields.put(name.group(1), "<file " + filename.group(1) + ">");
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
