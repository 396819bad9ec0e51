/*
 * Runs RestApiClientImpl against an in-process HttpServer on a free port. The server answers a
 * numeric path such as /404 with that status and the body "status 404", and echoes the request
 * method in a Method header. It answers /empty with a bodiless 404 and holds /slow until the latch
 * is released. The tests check error codes and the kept body for statuses of 400 and up, and
 * SdkException codes for transport failures.
 */
package jp.ne.jalraro.smt.dev.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.ne.jalraro.smt.dev.common.exception.InternalServerException;
import jp.ne.jalraro.smt.dev.common.exception.SdkException;
import jp.ne.jalraro.smt.dev.common.http.request.RestApiRequestHeader;
import jp.ne.jalraro.smt.dev.common.http.response.RestApiResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** How RestApiClientImpl turns statuses and failures into the SDK's error codes, against a server on 127.0.0.1 that answers /STATUS with that status. */
public class RestApiClientImplTest {
    /**
     * Nothing in the handler counts it down, so a /slow request stays blocked until the test or
     * stopServer releases it.
     */
    private final CountDownLatch never = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port and backlog 0 takes the system default. base is
        // then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Strips the leading slash, so "/404" gives "404", which is then used both as the
            // status and in the body text.
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.equals("slow")) {
                try {
                    never.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            ex.getResponseHeaders().add("Method", ex.getRequestMethod());
            if (path.equals("empty")) { // a 404 with no body, so no error stream
                // A length of -1 tells HttpServer that the response has no body at all.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] body = ("status " + path).getBytes(StandardCharsets.UTF_8);
            // Every other path must be numeric, or parseInt throws inside the handler.
            ex.sendResponseHeaders(Integer.parseInt(path), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // The latch is released first so a handler still blocked on /slow can finish before
        // stop(0). The timeout property is cleared so it does not carry into the next test.
        never.countDown();
        server.stop(0);
        System.clearProperty("sdk_so_timeout");
    }

    private RestApiBody body() {
        RestApiBody body = new RestApiBody();
        body.setContentType("text/plain");
        body.setBodyData("hello".getBytes(StandardCharsets.UTF_8));
        return body;
    }

    @Test
    public void statusesMapToErrorCodes() throws Exception {
        // 399 still comes back as a normal response, while 400 below throws, which marks the edge
        // of the error range.
        assertEquals(399, new RestApiClientImpl().requestGetApi(new RestApiRequestHeader(base + "399")).getResponseHeader().getResponseCode());
        // Pairs of status and expected code; 404 and 500 both map to 06.
        String[][] cases = {{"400", "01"}, {"401", "02"}, {"403", "05"}, {"404", "06"}, {"500", "06"}};
        for (String[] c : cases) {
            // Each status is tried with both GET and POST so both request paths are held to the
            // same mapping.
            for (boolean post : new boolean[] {false, true}) {
                RestApiRequestHeader header = new RestApiRequestHeader(base + c[0]);
                try {
                    if (post) {
                        new RestApiClientImpl().requestPostApi(header, body());
                    } else {
                        new RestApiClientImpl().requestGetApi(header);
                    }
                    // fail throws AssertionError, which the InternalServerException catch below
                    // does not swallow.
                    fail(c[0] + " did not throw");
                } catch (InternalServerException e) {
                    assertEquals(c[0], c[1], e.getErrorCode());
                    // The error reply's body is kept.
                    assertEquals("status " + c[0], new String(e.getResponse().getResponseBody().getBodyData(), StandardCharsets.UTF_8));
                }
            }
        }
    }

    @Test
    public void putIsSentAsPut() throws Exception {
        RestApiResponse reply = new RestApiClientImpl().requestPutApi(new RestApiRequestHeader(base + "200"), body());
        // The handler echoes the method it received, so this proves PUT goes out as PUT and not as
        // POST.
        assertEquals(List.of("PUT"), reply.getResponseHeader().getHeaderInfo().get("Method"));
    }

    @Test
    public void failuresMapToSdkCodes() {
        // A 404 with no body ends in 03, not the 06 that a 404 with a body gives.
        assertSdkError("03", () -> new RestApiClientImpl().requestGetApi(new RestApiRequestHeader(base + "empty")));
        System.setProperty("sdk_so_timeout", "300");
        // With sdk_so_timeout at 300, the /slow request, which would otherwise never be answered,
        // must fail with 04.
        assertSdkError("04", () -> new RestApiClientImpl().requestGetApi(new RestApiRequestHeader(base + "slow")));
        never.countDown();
        server.stop(0); // now refused
        // With the server stopped, both a POST and a GET must fail with 04.
        assertSdkError("04", () -> new RestApiClientImpl().requestPostApi(new RestApiRequestHeader(base + "200"), body()));
        assertSdkError("04", () -> new RestApiClientImpl().requestGetApi(new RestApiRequestHeader(base + "200")));
        // An unknown URL scheme, with no server involved at all, must give 03.
        assertSdkError("03", () -> new RestApiClientImpl().requestGetApi(new RestApiRequestHeader("nohttp://127.0.0.1/")));
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable would not allow.
     */
    private interface Request {
        void run() throws Exception;
    }

    /**
     * Only an SdkException with the right code passes, and the assert message carries the
     * exception's message. Any other exception is rethrown as AssertionError so a wrong type shows
     * up as a failure.
     */
    private void assertSdkError(String code, Request request) {
        try {
            request.run();
            fail("no SdkException");
        } catch (SdkException e) {
            assertEquals(e.getMessage(), code, e.getErrorCode());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
