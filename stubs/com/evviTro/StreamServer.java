package com.evviTro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN, not part of the app: a small stream server on loopback for the playlists' remote and
 * live tracks, which name it as http://localhost:8000/. It serves the files of one folder, plays
 * one of them in a loop as the live stream at /live while counting its listeners, and answers the
 * stream server's status page /7.html ("current,status,peak,max,unique,bitrate,title") with those
 * counts. Run it with: java com.evviTro.StreamServer FOLDER [PORT]
 */
public class StreamServer {
    private static final int MAX_LISTENERS = 100;

    private final File folder;
    private final String liveFile;
    private final int bitrate;
    private ServerSocket serverSocket;

    private int currentListeners;
    private int peakListeners;
    private final Set<InetAddress> uniqueListeners = new HashSet<>();

    /**
     * @param liveFile file of the folder that /live plays in a loop
     * @param bitrate  kbps the live stream is sent at and reported with
     */
    public StreamServer(File folder, String liveFile, int bitrate) {
        this.folder = folder;
        this.liveFile = liveFile;
        this.bitrate = bitrate;
    }

    /**
     * Listens on the loopback address; port 0 takes a free port.
     */
    public StreamServer start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "StreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            for (String header = reader.readLine(); header != null && header.length() > 0; header = reader.readLine()) {
                // headers are not needed
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
            if (parts.length < 2) {
                return;
            }
            // A proxied request names the whole URL; only its path counts here.
            String path = parts[1].replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("[?#].*$", "");
            if (path.equals("/7.html")) {
                byte[] page = statusPage().getBytes(StandardCharsets.ISO_8859_1);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
            } else if (path.equals("/live")) {
                streamLive(socket.getInetAddress(), out);
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    out.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/html\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(file.getName()) + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                }
            }
            out.flush();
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

    private synchronized String statusPage() {
        boolean online = new File(folder, liveFile).isFile();
        return "<html><body>" + currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + bitrate + "," + liveFile.replaceFirst("\\.[^.]*$", "") + "</body></html>";
    }

    /**
     * Sends the live file over and over at the stream's bitrate until the listener leaves.
     */
    private void streamLive(InetAddress listener, OutputStream out) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(listener);
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] buffer = new byte[8192];
            while (true) {
                InputStream in = new FileInputStream(new File(folder, liveFile));
                try {
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                        out.flush();
                        // kbps are bits per millisecond
                        Thread.sleep(count * 8L / bitrate);
                    }
                } finally {
                    in.close();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws Exception {
        StreamServer server = new StreamServer(new File(args[0]), "live.mp3", 32).start(args.length > 1 ? Integer.parseInt(args[1]) : 8000);
        System.out.println("Stream server on http://localhost:" + server.getPort() + "/");
        Thread.currentThread().join();
    }
}
