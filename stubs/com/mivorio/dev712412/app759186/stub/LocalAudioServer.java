/*
 * Serves generated audio and listing documents over plain HTTP/1.0 on a loopback socket. start
 * binds the socket and runs the accept loop on a daemon thread, and each connection gets its own
 * daemon worker. handle reads the request line, skips the headers and routes by path. Listener
 * counts are shared between stream workers and the status page, so both touch them only under the
 * server's monitor.
 */
package com.mivorio.dev712412.app759186.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN (not part of the app): a small local HTTP server replacing the outside stream,
 * download and podcast hosts for runs and tests. It listens on 127.0.0.1:{@link #PORT}
 * (the app's track URLs point there) and serves
 *   /stream          a live-style stream: a 60 s WAV tone, counted as a listener while connected;
 *   /7.html          SHOUTcast v1 status of /stream: "current,status,peak,max,unique,bitrate,title";
 *   /tone.wav        a short WAV tone to download (?hz=N picks the pitch, default 440);
 *   /podcast.xml     an RSS podcast feed whose items enclose /tone.wav at several pitches;
 *   /playlist.xspf   an XSPF playlist of the same tones.
 * Everything is generated on request; nothing is read from disk. Run alone with
 * {@code java ... LocalAudioServer [port]}.
 */
public final class LocalAudioServer {

    public static final int PORT = 8765;
    public static final int SAMPLE_RATE = 8000;
    public static final int MAX_LISTENERS = 32;
    public static final int STREAM_SECONDS = 60;
    public static final int FILE_MILLIS = 2000;
    public static final int STREAM_HZ = 440;
    private static final int[] PITCHES = {440, 523, 659};

    private final ServerSocket serverSocket;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    private LocalAudioServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        serverSocket.setReuseAddress(true);
    }

    /** Starts serving on a background thread; port 0 picks a free port (see {@link #getPort()}). */
    public static LocalAudioServer start(int port) throws IOException {
        final LocalAudioServer server = new LocalAudioServer(port);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "LocalAudioServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        LocalAudioServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Serving on http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                });
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            while (readLine(in).length() > 0) {
                // headers are not needed
            }
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            String path = target.split("\\?")[0];
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/stream")) {
                serveStream(socket, out);
            } else if (path.endsWith("/7.html")) {
                respond(out, "200 OK", "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/tone.wav")) {
                respond(out, "200 OK", "audio/wav", wav(hertz(query), FILE_MILLIS));
            } else if (path.equals("/podcast.xml")) {
                respond(out, "200 OK", "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/playlist.xspf")) {
                respond(out, "200 OK", "application/xspf+xml", xspf().getBytes(StandardCharsets.UTF_8));
            } else {
                respond(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void serveStream(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(socket.getInetAddress().getHostAddress());
        }
        try {
            // Sent in real time, one second of sound a second, so a listener stays connected.
            byte[] body = wav(STREAM_HZ, STREAM_SECONDS * 1000);
            // A SHOUTcast live stream has no end and sends no Content-Length. This one declares
            // the length of a fixed 60 s WAV (44 + 8000 * 60000 / 1000 * 2 = 960044 bytes) and
            // ends once that is sent.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: " + body.length
                    + "\r\nicy-name: Tone " + STREAM_HZ + " Hz\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            for (int offset = 0; offset < body.length; offset += SAMPLE_RATE * 2) {
                out.write(body, offset, Math.min(SAMPLE_RATE * 2, body.length - offset));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** The SHOUTcast v1 7.html body for the stream as it is now. */
    synchronized String statusPage() {
        int bitrateKbps = SAMPLE_RATE * 16 / 1000;
        // The second field is always 1 here, while a SHOUTcast server reports 0 when no source
        // feeds the stream. The bitrate works out to 8000 * 16 / 1000 = 128 kbps.
        return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + bitrateKbps + ",Tone " + STREAM_HZ + " Hz</body></html>";
    }

    private String feed() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>Local tones</title>"
                + "<description>Tones served by LocalAudioServer</description>\n");
        for (int i = 0; i < PITCHES.length; i++) {
            String url = getBaseUrl() + "/tone.wav?hz=" + PITCHES[i];
            xml.append("<item><title>Tone ").append(PITCHES[i]).append(" Hz</title>")
                    .append("<description>Episode ").append(i + 1).append("</description>")
                    .append("<enclosure url=\"").append(url.replace("&", "&amp;"))
                    .append("\" length=\"").append(wavLength(FILE_MILLIS)).append("\" type=\"audio/wav\"/>")
                    .append("<guid>").append(url).append("</guid></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private String xspf() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><trackList>\n");
        for (int hz : PITCHES) {
            xml.append("<track><location>").append(getBaseUrl()).append("/tone.wav?hz=").append(hz)
                    .append("</location><title>Tone ").append(hz).append(" Hz</title>")
                    .append("<creator>LocalAudioServer</creator></track>\n");
        }
        return xml.append("</trackList></playlist>\n").toString();
    }

    private static int hertz(String query) {
        for (String pair : query.split("&")) {
            if (pair.startsWith("hz=")) {
                try {
                    return Integer.parseInt(pair.substring(3));
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }
        return 440;
    }

    private static int wavLength(int millis) {
        return 44 + SAMPLE_RATE * millis / 1000 * 2;
    }

    /** A mono 16-bit PCM WAV file holding a sine tone. */
    public static byte[] wav(int hertz, int millis) {
        int samples = SAMPLE_RATE * millis / 1000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(wavLength(millis));
        bytes.write('R'); bytes.write('I'); bytes.write('F'); bytes.write('F');
        writeInt(bytes, 36 + samples * 2, 4);
        bytes.write('W'); bytes.write('A'); bytes.write('V'); bytes.write('E');
        bytes.write('f'); bytes.write('m'); bytes.write('t'); bytes.write(' ');
        writeInt(bytes, 16, 4);
        writeInt(bytes, 1, 2);                 // PCM
        writeInt(bytes, 1, 2);                 // mono
        writeInt(bytes, SAMPLE_RATE, 4);
        writeInt(bytes, SAMPLE_RATE * 2, 4);   // byte rate
        writeInt(bytes, 2, 2);                 // block align
        writeInt(bytes, 16, 2);                // bits per sample
        bytes.write('d'); bytes.write('a'); bytes.write('t'); bytes.write('a');
        writeInt(bytes, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(bytes, (int) (Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE) * 8000), 2);
        }
        return bytes.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
