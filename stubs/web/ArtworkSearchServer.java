/*
 * Stands in for the online image search behind "Change artwork": the service at the address in the
 * setting artwork_search_url that popup.PopupHelper asks and whose answers app.adapter.ArtworkAdapter
 * shows. A small HTTP server on this machine (127.0.0.1) over a folder of images: GET /artwork?q=words
 * answers a JSON array of strings, one for each image of the folder whose file name holds every word
 * of the query (case and accents folded). A JPEG of up to 1 KB comes inline as a
 * "data:image/jpeg;base64," URI, any other image as the URL /image/<file name> of this server, which
 * serves it. No match gives []. Its folder and port are settings: the system properties
 * artwork.folder and artwork.port (by default 8089, the port in artwork_search_url; pom.xml hands
 * both to the tests and the start command).
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public final class ArtworkSearchServer {
    private static final long INLINE_MAX = 1024;

    private final File folder;
    private final HttpServer server;

    private ArtworkSearchServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/artwork", this::search);
        server.createContext("/image/", this::image);
        server.start();
    }

    /** Serves the folder in the setting artwork.folder, when set, else the given one, on the port in artwork.port. */
    public static ArtworkSearchServer start(File folder) throws IOException {
        String path = System.getProperty("artwork.folder", "");
        return new ArtworkSearchServer(path.isEmpty() ? folder : new File(path), Integer.getInteger("artwork.port", 8089));
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        String query = "";
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("q=")) {
                query = URLDecoder.decode(pair.substring(2), "UTF-8");
            }
        }
        List<String> wanted = words(query);
        File[] files = folder.listFiles();
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("[");
        for (File file : files) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            String name = file.getName().replaceFirst("\\.[^.]*$", "");
            if (wanted.isEmpty() || type == null || !type.startsWith("image/") || !words(name).containsAll(wanted)) {
                continue;
            }
            json.append(json.length() > 1 ? ",\"" : "\"");
            if (type.equals("image/jpeg") && file.length() <= INLINE_MAX) {
                json.append("data:image/jpeg;base64,").append(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
            } else {
                try {
                    InetSocketAddress address = server.getAddress();
                    json.append(new URI("http", null, address.getAddress().getHostAddress(), address.getPort(),
                            "/image/" + file.getName(), null, null).toASCIIString());
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
            }
            json.append('"');
        }
        send(exchange, 200, "application/json; charset=utf-8", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/image/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, URLConnection.guessContentTypeFromName(name), Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The words of a text, in lower case and without accents. */
    private static List<String> words(String text) {
        String folded = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>(Arrays.asList(folded.split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }
}
