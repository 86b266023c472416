package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's media server, which can't be had here: a small HTTP server on loopback
 * that the track data points at. It serves
 * <ul>
 * <li>/tracks/NAME: a remote audio file (a short WAV tone made here),</li>
 * <li>/live: a live stream of the same tone, sent until the listener leaves or the host stops,</li>
 * <li>/7.html: the stream's status in the SHOUTcast style, one line
 * {@code current,status,peak,max,unique,bitrate,title} computed from the host's own state,</li>
 * <li>/feed.xml: a podcast feed of two episodes on this host,</li>
 * <li>/page.html: a web page, the answer of a server that has no such audio file.</li>
 * </ul>
 */
public final class MediaHost {

    /** The port the track data names. */
    public static final int PORT = 18765;

    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 32;
    private static final long STREAM_LIMIT_MS = 10 * 60 * 1000;
    private static final String[] PROGRAM = {"Morning mix", "Sha3bi hits"};
    private static final long PROGRAM_TRACK_MS = 3 * 60 * 1000;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long startedAt = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running = true;

    private MediaHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tracks/", exchange -> send(exchange, "audio/wav", tone(1)));
        server.createContext("/live", this::stream);
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
                ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/feed.xml", exchange -> send(exchange, "application/rss+xml", feed()));
        server.createContext("/page.html", exchange -> send(exchange, "text/html",
                "<html><body>No such file</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a host on loopback at the given port. */
    public static MediaHost start(int port) throws IOException {
        return new MediaHost(port);
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /** The status line: current, status (1 = on air), peak, max, unique listeners, bitrate in kbps, title. */
    synchronized String status() {
        long elapsed = System.currentTimeMillis() - startedAt;
        String title = PROGRAM[(int) ((elapsed / PROGRAM_TRACK_MS) % PROGRAM.length)];
        int bitrate = SAMPLE_RATE * 16 / 1000;
        return currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + bitrate + "," + title;
    }

    private byte[] feed() {
        String base = baseUrl();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Media host podcast</title>");
        for (int i = 1; i <= 2; i++) {
            xml.append("<item><title>Episode ").append(i).append("</title><description>Episode ").append(i)
                    .append(" of the podcast</description><enclosure url=\"").append(base).append("/tracks/episode")
                    .append(i).append(".wav\" type=\"audio/wav\"/></item>");
        }
        return xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        long until = System.currentTimeMillis() + STREAM_LIMIT_MS;
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] second = tone(1);
            while (running && System.currentTimeMillis() < until) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the host stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A WAV file of a 440 Hz tone, 16-bit mono. */
    static byte[] tone(int seconds) {
        int samples = SAMPLE_RATE * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, SAMPLE_RATE, 4);
        writeInt(out, SAMPLE_RATE * 2, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        writeAscii(out, "data");
        writeInt(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)), 2);
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
