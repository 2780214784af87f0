/*
 * Stand-in for the web host the app's web tracks and live stream come from: an HTTP server on
 * this machine. It serves the audio files of a folder with their audio MIME type, a live stream
 * at /stream (the stream file sent over and over, paced at its bitrate), and that stream's
 * Shoutcast-style status page /7.html: current listeners, status, peak listeners, max listeners,
 * unique listeners (distinct client addresses), bitrate and the title of what it streams.
 *
 * Run: java stubs/AudioHost.java [folder] [port]   (defaults: stubs/media, 8800)
 * Settings (system properties): -Dstream.file=NAME (default: the folder's first audio file),
 * -Dstream.title=TEXT, -Dstream.bitrate=KBPS (default 32), -Dstream.max=N (default 32).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class AudioHost {
    static final Map<String, String> TYPES = Map.of("mp3", "audio/mpeg", "ogg", "audio/ogg",
            "wav", "audio/wav", "m4a", "audio/mp4", "aac", "audio/aac", "flac", "audio/flac");

    final Path folder;
    final Path streamFile;
    final String streamTitle;
    final int bitrate;
    final int maxListeners;
    final AtomicInteger listeners = new AtomicInteger();
    final AtomicInteger peak = new AtomicInteger();
    final Set<String> clients = ConcurrentHashMap.newKeySet();

    AudioHost(Path folder) throws IOException {
        this.folder = folder;
        String name = System.getProperty("stream.file");
        if (name == null) {
            try (Stream<Path> files = Files.list(folder)) {
                name = files.map(p -> p.getFileName().toString()).filter(n -> typeOf(n) != null)
                        .sorted().findFirst().orElseThrow(() -> new IOException("No audio file in " + folder));
            }
        }
        streamFile = folder.resolve(name);
        streamTitle = System.getProperty("stream.title", name);
        bitrate = Integer.getInteger("stream.bitrate", 32);
        maxListeners = Integer.getInteger("stream.max", 32);
    }

    static String typeOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase());
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                // The second field is always 1 here, while a Shoutcast server sends 0 in it when
                // no source feeds the stream; commas in the title also become spaces here, while
                // Shoutcast sends the title, the last field, as it is.
                String body = "<html><body>" + listeners.get() + ",1," + peak.get() + "," + maxListeners + ","
                        + clients.size() + "," + bitrate + "," + streamTitle.replace(",", " ") + "</body></html>";
                send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                Path file = folder.resolve(path.substring(1)).normalize();
                String type = typeOf(path);
                if (type == null || !file.startsWith(folder) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, type, Files.readAllBytes(file));
                }
            }
        } finally {
            exchange.close();
        }
    }

    void stream(HttpExchange exchange) throws IOException {
        if (listeners.incrementAndGet() > maxListeners) {
            listeners.decrementAndGet();
            send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        peak.accumulateAndGet(listeners.get(), Math::max);
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            byte[] audio = Files.readAllBytes(streamFile);
            exchange.getResponseHeaders().set("Content-Type", typeOf(streamFile.toString()));
            exchange.getResponseHeaders().set("icy-name", streamTitle);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // An Icy-MetaData request header is ignored here: no icy-metaint header is sent and no
            // title blocks are mixed into the audio, unlike Shoutcast, which does both when a
            // client asks for them.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = bitrate * 1000 / 8 / 4;
            while (true) {
                for (int at = 0; at < audio.length; at += chunk) {
                    out.write(audio, at, Math.min(chunk, audio.length - at));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The listener went away.
        } finally {
            listeners.decrementAndGet();
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/media").toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8800;
        AudioHost host = new AudioHost(folder);
        host.start(port);
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/ (stream: /stream, status: /7.html)");
    }
}
