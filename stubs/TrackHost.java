/*
 * Stand-in for the tracks' web host, which is outside the app: a small HTTP file server on this
 * machine (loopback only). /trackN.wav is a placeholder track, a second of silence as a WAV file,
 * served with its Content-Length; /live is a live stream of silence, sent in chunks with no length
 * until the client goes or a minute has passed. Anything else is 404.
 * Run: java stubs/TrackHost.java [port]   (8765 by default, the port in res/values/arrays.xml)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class TrackHost {
    static final int RATE = 8000;

    /** A WAV header for 8-bit mono PCM at RATE samples a second, announcing dataBytes of them. */
    static byte[] wavHeader(int dataBytes) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return header.array();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        byte[] silence = new byte[RATE];
        Arrays.fill(silence, (byte) 128);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.matches("/track\\d+\\.wav")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, 44 + RATE);
                    out.write(wavHeader(RATE));
                    out.write(silence);
                } else if (path.equals("/live")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, 0);
                    out.write(wavHeader(Integer.MAX_VALUE - 36));
                    for (int second = 0; second < 60; second++) {
                        out.write(silence);
                        out.flush();
                        Thread.sleep(1000);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Track host on http://localhost:" + port + "/");
    }
}
