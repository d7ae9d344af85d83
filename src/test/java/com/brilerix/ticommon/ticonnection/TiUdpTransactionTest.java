/*
 * Sends one Message request over UDP on loopback from a client connection to a listening thread,
 * and checks that the processor's answer reaches the client's transaction callback. The server
 * thread gets its channel, processors and process manager before start(). The client connection is
 * handed to a connect thread, and its wakeupSelector runnable installs the processor and registers
 * the read key. The request goes out only after that runnable has signalled the latch. Everything
 * is disposed in a finally so a failure does not leave threads running.
 */
package com.brilerix.ticommon.ticonnection;

import static org.junit.Assert.assertEquals;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;
import com.brilerix.ticommon.tiutil.TiProcessInterface;
import com.brilerix.ticommon.tiutil.TiProcessMethod;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TiUdpTransactionTest {

	@Test
	public void udpCarriesRequestAndResponse() throws Exception {
		TiTracer.initialize(TiTraceLevel.Error);
		// The array is indexed by request method code, so Message has to be below 3 for this to
		// hold.
		TiProcessInterface[] processers = new TiProcessInterface[3];
		processers[TiRequestMethod.Message] = new TiProcessInterface() {
			public void process(TiConnection con, TiTransaction t) {
				t.sendResponse(TiResponseCode.OK, "udp:" + t.getRequest().getBody().getString());
			}
		};

		DatagramChannel serverChannel = DatagramChannel.open();
		// Binding to port 0 on loopback picks a free port. The bound address is then read back,
		// because the client connects to that actual address.
		serverChannel.configureBlocking(false);
		serverChannel.bind(new InetSocketAddress("127.0.0.1", 0));
		InetSocketAddress address = (InetSocketAddress) serverChannel.getLocalAddress();
		TiUDPThreadListen server = new TiUDPThreadListen(serverChannel, address, 1, 4096, 5000, new TiProcessMethod(processers));
		// The process manager is set before start(), so it is in place when the thread begins
		// handling datagrams.
		server.setProcessManager(new TiTransactionProcessManager());
		server.start();

		DatagramChannel clientChannel = DatagramChannel.open();
		clientChannel.configureBlocking(false);
		// Connecting a datagram channel fixes its peer, so the client can exchange datagrams with
		// only the server's address.
		clientChannel.connect(address);
		final TiUDPThreadConnect clientThread = new TiUDPThreadConnect(address, 1, 5000);
		clientThread.start();
		final TiConnection client = TiConnection.create(clientChannel, 4096);
		final CountDownLatch ready = new CountDownLatch(1);
		// Only this runnable counts down ready, so the test sends after it has attached the
		// processor and read key. Without the read key, the client would not read the server's
		// reply.
		client.wakeupSelector = new Runnable() {
			public void run() {
				client.setProcesser(new TiTransactionProcessManager().get(client));
				clientThread.addReadKey(client._selectionKey);
				ready.countDown();
			}
		};
		clientThread.addNewConnection(client);

		try {
			ready.await(5, TimeUnit.SECONDS);
			// Reuses the queue-backed callback from the socket test, which is visible here because
			// both tests share a package.
			TiSocketTransactionTest.Collector c = new TiSocketTransactionTest.Collector();
			TiRequest request = new TiRequest(TiRequestMethod.Message);
			request.setBody("ping");
			client.createTransaction(request).sendRequestOnEvent(c);

			assertEquals("udp:ping", c.next().getBody().getString());
		} finally {
			// Closed in reverse order of setup: the connection first, then the client thread, then
			// the server thread.
			client.close();
			clientThread.dispose();
			server.dispose();
		}
	}
}
