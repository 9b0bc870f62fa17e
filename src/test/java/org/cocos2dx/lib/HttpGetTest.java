/*
 * Runs HttpGet downloads against an HTTP server on a free loopback port that answers with the
 * request method, a colon and the request body, and checks what reaches the native
 * onFileDownloadFinished callback through NativeSide. download waits up to five seconds for the
 * first callback, checks its id and returns its byte array, which is null where the download
 * failed. The failure tests use a port with no listener and a raw socket that cuts a chunked body
 * short, and the last one checks that a negative id reaches no callback.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.utils.example.NativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The host's native side downloads through HttpGet from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpGetTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        NativeSide.reset();
        // Port 0 lets the system pick a free port, read back below for base; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) { in.transferTo(body); }
            // Echoes the method and body, so a test can tell a GET from a POST and see the body
            // the server got.
            byte[] answer = (exchange.getRequestMethod() + ":" + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private byte[] download(int id, String url, byte[] body) throws Exception {
        HttpGet.getInstance().download(id, url, body);
        // The first callback since reset; each test downloads once, so it is this download's. If
        // none arrives within five seconds, call is null and the next line throws.
        NativeSide.Call call = NativeSide.await("onFileDownloadFinished");
        assertEquals(id, call.arg(0));
        return (byte[]) call.arg(1);
    }

    @Test
    public void getReturnsTheBody() throws Exception {
        // An empty body makes a GET, answered as "GET:" with nothing after the colon.
        assertArrayEquals("GET:".getBytes(StandardCharsets.UTF_8), download(1, base + "file", new byte[0]));
    }

    @Test
    public void aBodyMakesItAPost() throws Exception {
        // A non-empty body is sent as a POST, and the echo shows it arrived whole.
        assertArrayEquals("POST:save".getBytes(StandardCharsets.UTF_8),
                download(2, base, "save".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aRefusedConnectionGivesNull() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing listens there when the download
        // connects.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        assertNull(download(3, "http://127.0.0.1:" + port + "/", new byte[0]));
    }

    @Test
    public void aBodyCutShortGivesNull() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket c = s.accept()) {
                    c.getInputStream().read(new byte[4096]);
                    // Reads the request, then sends headers and one 4-byte chunk but no closing
                    // zero-length chunk, and closes the socket, so the body ends early.
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nsave\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            assertNull(download(4, "http://127.0.0.1:" + s.getLocalPort() + "/", new byte[0]));
        }
        // Gives any late second report time to arrive; exactly one callback must have come for the
        // failed download.
        Thread.sleep(300);
        assertEquals(1, NativeSide.calls("onFileDownloadFinished").size());
    }

    @Test
    public void aNegativeIdReachesNoCallback() throws Exception {
        // A negative id with a null URL and with a working URL; neither may call back within half
        // a second.
        HttpGet.getInstance().download(-1, null, new byte[0]);
        HttpGet.getInstance().download(-1, base, new byte[0]);
        Thread.sleep(500);
        assertTrue(NativeSide.calls("onFileDownloadFinished").isEmpty());
    }
}
