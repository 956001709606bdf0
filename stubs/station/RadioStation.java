/*
 * Serves on the loopback address only, from daemon threads, and sends every path through handle,
 * which always closes the exchange. The stream handler counts each connection per address under
 * the object's lock, refuses more than 32 with a 503, and uncounts the connection when the write
 * loop ends or fails. statistics reads that count, so a client is counted only while its stream
 * stays open.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio station's server, on this machine: it serves the station's playlist
 * file (/station.pls), its live stream (/stream, an endless 8 kHz tone as WAV), the stream's
 * Shoutcast statistics (/7.html) worked out from the listeners connected now, and the station's
 * audio files (/audio/NAME.wav, a short tone). Run it alone with: java station.RadioStation [port]
 */
public class RadioStation {
    public static final int DEFAULT_PORT = 8765;
    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = 32;
    /**
     * A listener is sent the stream for this long at most, so the server ends by itself.
     */
    static final long MAX_STREAM_MILLIS = 10 * 60 * 1000;

    private final HttpServer server;
    private final int port;
    /**
     * Connected listeners by address.
     */
    private final Map<String, Integer> listeners = new HashMap<String, Integer>();
    private int peakListeners;
    private final String songTitle = "Morning recitation";

    public RadioStation(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "radio-station");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
    }

    public static RadioStation start(int port) throws IOException {
        RadioStation station = new RadioStation(port);
        station.server.start();
        return station;
    }

    public void stop() {
        server.stop(0);
    }

    synchronized int getCurrentListeners() {
        int count = 0;
        for (int n : listeners.values()) {
            count += n;
        }
        return count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/station.pls")) {
                String base = "http://localhost:" + port;
                send(exchange, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1=Quran Radio Live\nLength1=-1\nVersion=2\n")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/7.html")) {
                send(exchange, "text/html", ("<html><body>" + statistics() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                String name = path.substring(7);
                send(exchange, "audio/wav", wav(tone(220 + Math.abs(name.hashCode()) % 440, 3 * SAMPLE_RATE)));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
     */
    synchronized String statistics() {
        int bitrate = SAMPLE_RATE * 8 / 1000;
        // Stream status is always 1, and the fifth field counts distinct addresses; the bitrate
        // works out as 8000 * 8 / 1000 = 64.
        return getCurrentListeners() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + "," + bitrate + "," + songTitle;
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (getCurrentListeners() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners.merge(address, 1, Integer::sum);
            peakListeners = Math.max(peakListeners, getCurrentListeners());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Quran Radio Live");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // The header claims a near-maximal data length, since the stream has no set end.
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            byte[] second = tone(440, SAMPLE_RATE);
            long end = System.currentTimeMillis() + MAX_STREAM_MILLIS;
            while (System.currentTimeMillis() < end) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                listeners.computeIfPresent(address, (key, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * 8-bit unsigned mono samples of a sine tone.
     */
    static byte[] tone(int hertz, int samples) {
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE));
        }
        return data;
    }

    static byte[] wav(byte[] samples) {
        byte[] header = wavHeader(samples.length);
        byte[] file = new byte[header.length + samples.length];
        System.arraycopy(header, 0, file, 0, header.length);
        System.arraycopy(samples, 0, file, header.length, samples.length);
        return file;
    }

    private static byte[] wavHeader(int dataLength) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return b.array();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Station on http://localhost:" + port + "/station.pls");
        Thread.currentThread().join();
    }
}
