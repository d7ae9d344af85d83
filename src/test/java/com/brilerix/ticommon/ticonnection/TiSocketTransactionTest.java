/*
 * Runs a real client and server over loopback and checks request and response matching, streamed
 * Pending answers, timeouts and server-initiated requests, plus two edge cases: a listen on an
 * occupied port, and an oversized TLS wrap. start() builds one listener and one connector with a
 * processor per request method, then blocks until the client connection exists. All tests share
 * that connection through the static fields. Outcomes arrive on transport threads, so each test
 * reads them from a Collector queue with a bounded wait instead of asserting inside the callbacks.
 */
package com.brilerix.ticommon.ticonnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;
import com.brilerix.ticommon.tiutil.TiProcessInterface;
import com.brilerix.ticommon.tiutil.TiProcessMethod;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A TiSocketConnector client talking to a TiSocketListener server on 127.0.0.1.
 */
public class TiSocketTransactionTest {

	/**
	 * Created once in start() and disposed in stop(), so each test sends over the same live
	 * connection.
	 */
	private static TiSocketListener listener;
	private static TiSocketConnector connector;
	private static TiConnection client;

	/** Hands every outcome of a transaction to a queue: the response, or "timeout". */
	static class Collector implements TiEventTransaction {
		final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

		@Override
		public void responseReceived(TiTransaction transaction, TiResponse response) {
			results.add(response);
		}

		@Override
		public void timeOut(TiTransaction transaction) {
			results.add("timeout");
		}

		/**
		 * Returns null after 5 seconds with no outcome, and the cast fails if the outcome was
		 * "timeout", so a test that expects a timeout polls results directly.
		 */
		TiResponse next() throws InterruptedException {
			return (TiResponse) results.poll(5, TimeUnit.SECONDS);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TiTracer.initialize(TiTraceLevel.Error);
		// The array is indexed by the request method codes, so every method used here has to be
		// below 8. An empty slot leaves that method without a processor.
		TiProcessInterface[] processers = new TiProcessInterface[8];
		// Message: one answer echoing the body
		processers[TiRequestMethod.Message] = new TiProcessInterface() {
			public void process(TiConnection con, TiTransaction t) {
				t.sendResponse(TiResponseCode.OK, "pong:" + t.getRequest().getBody().getString());
			}
		};
		// Data: a stream of three Pending items, then OK
		processers[TiRequestMethod.Data] = new TiProcessInterface() {
			public void process(TiConnection con, TiTransaction t) {
				for (int i = 0; i < 3; ++i)
					t.sendResponse(TiResponseCode.Pending, "item" + i);
				t.sendResponse(TiResponseCode.OK);
			}
		};
		// Service: never answered
		processers[TiRequestMethod.Service] = new TiProcessInterface() {
			public void process(TiConnection con, TiTransaction t) {
			}
		};
		// GroupService: the server first pulls data from the client, then answers with it
		processers[TiRequestMethod.GroupService] = new TiProcessInterface() {
			public void process(TiConnection con, final TiTransaction t) {
				// The pull runs on the same connection the request came in on. Its callback
				// answers the outer transaction t, so the client's original request completes only
				// after the client has answered the server's Notify.
				con.createTransaction(new TiRequest(TiRequestMethod.Notify)).sendRequestOnEvent(new TiEventTransaction() {
					public void responseReceived(TiTransaction pull, TiResponse response) {
						t.sendResponse(TiResponseCode.OK, "pulled:" + response.getBody().getString());
					}

					public void timeOut(TiTransaction pull) {
						// If the pull never gets an answer, the outer request still completes with
						// Error, so it does not hang.
						t.sendResponse(TiResponseCode.Error);
					}
				});
			}
		};

		// Opening a ServerSocket on port 0 lets the system pick a free port. Closing it frees the
		// port for the listener.
		int port;
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();

		listener = new TiSocketListener(2, 32768, 60);
		listener.listen("127.0.0.1", port, 16, new TiProcessMethod(processers));

		final BlockingQueue<TiConnection> connected = new LinkedBlockingQueue<TiConnection>();
		connector = new TiSocketConnector(2, 32768, 60);
		connector.connect("127.0.0.1:" + port, 5, new TiEventSocketConnect() {
			public void connected(TiConnection connection) {
				// the client answers the server's pulls
				connection.setEvent(new TiTransactionReceived() {
					public void transactionCreated(TiConnection c, TiTransaction t) {
						t.sendResponse(TiResponseCode.OK, "upload-data");
					}

					public void disconnected(TiConnection c) {
					}
				});
				connected.add(connection);
			}

			// A failed connect adds nothing to the queue, so the poll below returns null and the
			// assertNotNull reports "not connected".
			public void connectFailed() {
			}
		});
		client = connected.poll(5, TimeUnit.SECONDS);
		assertNotNull("not connected", client);
	}

	@AfterClass
	public static void stop() {
		// Sets the transaction timeout back to the value the timeout test restores, before the
		// connector and listener are disposed.
		TiTransaction.initialize(30000);
		connector.dispose();
		listener.dispose();
	}

	/**
	 * Every request carries two long headers besides its body, so the round trips also carry a
	 * header section.
	 */
	private static TiRequest request(byte method, String body) {
		TiRequest request = new TiRequest(method);
		request.addHeader((byte) 0x01, 1001L);
		request.addHeader((byte) 0x02, 2002L);
		request.setBody(body);
		return request;
	}

	@Test
	public void responseIsMatchedToItsRequest() throws Exception {
		Collector first = new Collector();
		Collector second = new Collector();
		client.createTransaction(request(TiRequestMethod.Message, "a")).sendRequestOnEvent(first);
		client.createTransaction(request(TiRequestMethod.Message, "b")).sendRequestOnEvent(second);

		assertEquals("pong:a", first.next().getBody().getString());
		assertEquals("pong:b", second.next().getBody().getString());
		// Each callback received one answer. A second poll on first must stay empty, so the answer
		// meant for b was not also delivered to a.
		assertNull(first.results.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void streamReachesCallbackItemByItem() throws Exception {
		Collector c = new Collector();
		client.createTransaction(request(TiRequestMethod.Data, "")).sendRequestOnEvent(c);

		// The Pending items come to the same callback in the order they were sent. A Pending does
		// not end the transaction, because the final OK still arrives after them.
		for (int i = 0; i < 3; ++i) {
			TiResponse item = c.next();
			assertEquals(TiResponseCode.Pending, item.getResponseCode());
			assertEquals("item" + i, item.getBody().getString());
		}
		assertEquals(TiResponseCode.OK, c.next().getResponseCode());
	}

	@Test
	public void unansweredRequestTimesOut() throws Exception {
		// A timeout can arrive within the 5-second poll only because 500 was in force when the
		// request went out. The finally restores 30000 right after the send, so no other test runs
		// with the short value.
		TiTransaction.initialize(500);
		Collector c = new Collector();
		try {
			client.createTransaction(request(TiRequestMethod.Service, "")).sendRequestOnEvent(c);
		} finally {
			TiTransaction.initialize(30000);
		}
		// This reads results directly because next() would fail its cast on the "timeout" string.
		assertEquals("timeout", c.results.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void serverRequestIsAnsweredByClient() throws Exception {
		Collector c = new Collector();
		// Path of the request: the client sends GroupService, the server sends Notify back, the
		// client's transactionCreated handler answers "upload-data", and the server then answers
		// the original request with that text.
		client.createTransaction(request(TiRequestMethod.GroupService, "")).sendRequestOnEvent(c);

		TiResponse response = c.next();
		assertEquals(TiResponseCode.OK, response.getResponseCode());
		assertEquals("pulled:upload-data", response.getBody().getString());
	}

	/** A listen that cannot bind its port tells its caller. */
	@Test
	public void listenOnATakenPortFails() throws Exception {
		// The port is held by this socket on the same address, so the listener's bind cannot
		// succeed. The finally releases it even if the assertion fails.
		final ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			assertThrows(IllegalStateException.class, () -> new TiSocketListener(1, 32768, 60)
					.listen("127.0.0.1", taken.getLocalPort(), 1, new TiProcessMethod(new TiProcessInterface[8])));
		} finally {
			taken.close();
		}
	}

	/** A TLS record that does not fit the send buffer leaves nothing readable in it, not its empty space. */
	@Test
	public void overflowingWrapLeavesNothingToSend() throws Exception {
		// A client-mode engine from the default context has handshake data to wrap first, and no
		// handshake record fits in 16 bytes, so wrap cannot produce output into that buffer.
		SSLEngine engine = SSLContext.getDefault().createSSLEngine();
		engine.setUseClientMode(true);
		TiDataPacket packet = TiDataPacket.create(ByteBuffer.wrap(new byte[100]), null, null, null);
		packet.process(engine, ByteBuffer.allocate(16));
		// Zero remaining means the packet's buffer offers no bytes to send. In particular, it does
		// not expose the unwritten capacity as data.
		assertEquals(0, packet.Buffer.remaining());
	}
}
