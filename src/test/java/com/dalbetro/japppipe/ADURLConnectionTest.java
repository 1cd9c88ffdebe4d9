/*
 * Runs ADURLConnection against a local HTTP server and checks the callbacks it sends to the
 * engine, which are recorded as strings in the engine list. startServer builds the activity and a
 * loopback server that echoes the request method and body. Each test sends its requests through
 * request(), and stopServer shuts the server down after every test. The expected lists fix the
 * callback order: a start comes before each finish or connection failure, and each entry echoes
 * the deputy 3.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADURLConnectionTest
{
    private final List<String> engine = new ArrayList<String>();
    private HttpServer server;
    private String base;

    /** Answers "<method> <body>" to every request, with status 201 for a POST. */
    @Before
    public void startServer() throws IOException
    {
        Robolectric.buildActivity(EngineActivity.class).setup();
        // Port 0 asks the system for a free port, and binding to loopback keeps the server on the
        // test machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply = (exchange.getRequestMethod() + " " + read(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
                // The reply always holds at least the method and a space, so its length is above
                // zero and is sent as a fixed Content-Length. A POST gets 201, so the two methods
                // can be told apart by status.
                exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // Stops when read returns -1 at the end of the stream, or 0.
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private void request(String url, String body)
    {
        ADURLConnection connection = new ADURLConnection() {
            @Override public void nativeConnectionDidStartLoading(long deputy) { engine.add("start " + deputy); }
            @Override public void nativeConnectionDidFail(long deputy, int errorType) { engine.add("fail " + deputy + " " + errorType); }
            @Override public void nativeConnectionDidFinishLoading(long deputy, int statusCode, byte[] data, int length) {
                engine.add("finish " + deputy + " " + statusCode + " " + new String(data, 0, length, StandardCharsets.UTF_8));
            }
        };
        connection.setDeputy(3);
        connection.startRequest(url, body);
    }

    @Test
    public void getsAndPostsAndReportsTheResponse()
    {
        request(base + "/scores", null);
        request(base + "/scores", "score=120 é");
        // The GET entry ends with a space because its body is empty. The test expects a null body
        // to send a GET and a non-null body to send a POST.
        assertEquals(Arrays.asList("start 3", "finish 3 200 GET ", "start 3", "finish 3 201 POST score=120 é"), engine);
    }

    @Test
    public void aMalformedUrlOrARefusedConnectionFails() throws IOException
    {
        // Binds a free port and closes it at once, so nothing listens there and a connection to it
        // is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String refused = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort() + "/";
        closed.close();

        request("not a url", null);
        request(refused, "score=1");
        request(refused, null);

        // A malformed URL fails with type 1 and no start entry. Each refused connection reports a
        // start and then type 2, whether it was a GET or a POST.
        assertEquals(Arrays.asList("fail 3 1", "start 3", "fail 3 2", "start 3", "fail 3 2"), engine);
    }

    @Test
    public void noCallbacksOnceTheActivityIsGone()
    {
        // With this static flag false, the test expects the request to produce no callbacks at
        // all.
        ADURLConnection._activityRunning = false;
        request(base + "/scores", null);
        assertEquals(Arrays.asList(), engine);
    }
}
