/*
 * Runs a StreamServer that serves the stubs/stream folder, with live.mp3 as its live stream, at a
 * chosen bitrate on a free port. For the duration of a test it replaces the JVM-wide default
 * ProxySelector, so that requests for localhost:8000 go through an HTTP proxy at the server's
 * loopback address. after() puts the previous selector back and stops the server.
 */
package com.evviTro;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Starts the stand-in stream server on a free port and routes the playlists' http://localhost:8000/
 * to it through a proxy setting.
 */
public class StreamServerRule extends ExternalResource {
    /**
     * Nothing listens on port 8000; requests to this base reach the server only through the proxy.
     */
    static final String BASE = "http://localhost:8000/";

    private final int bitrate;
    StreamServer server;
    private ProxySelector previous;

    StreamServerRule() {
        // 32 kbps is the bitrate ScreenTest expects in the live stream status.
        this(32);
    }

    StreamServerRule(int bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    protected void before() throws IOException {
        // Port 0 is passed, and the real port is read back with getPort for the proxy.
        server = new StreamServer(new File("stubs/stream"), "live.mp3", bitrate).start(0);
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort()));
        previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the host "localhost" with an explicit port 8000 matches; a URI without a
                // port reports -1 and connects directly.
                boolean local = "localhost".equals(uri.getHost()) && uri.getPort() == 8000;
                return Collections.singletonList(local ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Override
    protected void after() {
        // The selector is restored before the server stops, so later requests do not go to a
        // closed port.
        ProxySelector.setDefault(previous);
        try {
            server.stop();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
