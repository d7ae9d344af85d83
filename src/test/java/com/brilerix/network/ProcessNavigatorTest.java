/*
 * Runs ProcessNavigator.processNavigator against a local HttpServer whose /nav handler records the
 * query and answers with the status and body the test has set. The setup points the
 * "brilerix.navigator" system property at that server and sets the register domain. fetch waits up
 * to 30 s for the callback's Boolean. A 200 reply carrying a hex-serialized TiNavigatorModel must
 * set the Consts hosts and cache the model. A 404 with an empty body must return false and leave
 * the hosts as they were.
 */
package com.brilerix.network;

import com.brilerix.im.db.TiNavigatorDb;
import com.brilerix.models.TiNavigatorModel;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.Consts;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProcessNavigatorTest {
    private HttpServer server;
    /**
     * These fields are volatile because the test thread writes status and body while the server's
     * handler thread reads them, and query goes the other way.
     */
    private volatile int status;
    private volatile String body;
    private volatile String query;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the property is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/nav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                query = exchange.getRequestURI().getQuery();
                byte[] bytes = body.getBytes("UTF-8");
                // A length of -1 tells HttpServer to send no body, which the 404 case uses for its
                // empty body.
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        System.setProperty("brilerix.navigator", "http://127.0.0.1:" + server.getAddress().getPort());
        Consts.REGISTER_DOMAIN = "company.example";
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("brilerix.navigator");
    }

    private Boolean fetch() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Boolean> result = new AtomicReference<>();
        ProcessNavigator.processNavigator(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean value) {
                result.set(value);
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void navigatorReplySetsTheHostsAndIsCached() throws Exception {
        TiNavigatorModel reply = new TiNavigatorModel();
        reply.IMHOST = "127.0.0.1:7000";
        reply.URL_PREFIX_FILE = "http://127.0.0.1:8080/";
        reply.URL_PREFIX_SYSTEM = "http://127.0.0.1:8081/";
        // The reply names another domain, yet the asserts below expect company.example in both
        // Consts and the cached model.
        reply.URL_DOMAIN = "other.example";
        reply.EXPIRE = 600;
        status = 200;
        body = TiHelperHex.getHexString(TiObjectConverter.getBytes(reply));

        long before = System.currentTimeMillis();
        assertTrue(fetch());

        // The request carries the register domain as its first query parameter.
        assertTrue(query.startsWith("domain=company.example&"));
        assertEquals("127.0.0.1:7000", Consts.IM_HOST_AND_PORT);
        // The file and thumbnail URLs are built from URL_PREFIX_FILE by appending "file?i=" and
        // "thumb?i=".
        assertEquals("http://127.0.0.1:8080/file?i=", Consts.PREFIX_FILE_URL);
        assertEquals("http://127.0.0.1:8080/thumb?i=", Consts.PREFIX_THUMB_URL);
        assertEquals("http://127.0.0.1:8081/reg?", Consts.REGISTER_URL);
        assertEquals("company.example", Consts.REGISTER_DOMAIN);
        TiNavigatorModel cached = TiNavigatorDb.getNavigator();
        assertEquals("127.0.0.1:7000", cached.IMHOST);
        assertEquals("company.example", cached.URL_DOMAIN);
        // EXPIRE is 600 s, so the cached expiry must be at least 600000 ms after the time taken
        // before the fetch.
        assertTrue(cached.expireTime >= before + 600_000L);
    }

    @Test
    public void failedReplyLeavesTheHosts() throws Exception {
        // The host is preset so the test can show that a failed reply leaves it unchanged.
        Consts.IM_HOST_AND_PORT = "127.0.0.1:7001";
        status = 404;
        body = "";
        assertFalse(fetch());
        assertEquals("127.0.0.1:7001", Consts.IM_HOST_AND_PORT);
    }
}
