/*
 * Checks that a router of Local type hands a request straight to an in-process processor and
 * returns the answer through the usual transaction callback, with no socket involved. The router
 * is built for the Message route service and given its processors via initializeLocal before any
 * transaction is created. The response is passed from the callback to the test thread through a
 * blocking queue.
 */
package com.brilerix.ticommon.tirouter;

import static org.junit.Assert.assertEquals;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiProcessInterface;
import com.brilerix.ticommon.tiutil.TiProcessMethod;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TiRouterLocalTest {

	@Test
	public void localRouteAnswersInProcess() throws Exception {
		// The array is indexed by request method code. Only Message is filled, since it is the
		// only method this route serves.
		TiProcessInterface[] processers = new TiProcessInterface[3];
		processers[TiRequestMethod.Message] = new TiProcessInterface() {
			public void process(TiConnection con, TiTransaction t) {
				t.sendResponse(TiResponseCode.OK, "local:" + t.getRequest().getBody().getString());
			}
		};
		TiRouter router = new TiRouter(TiRouteService.get(TiRequestMethod.Message), TiRouteType.Local);
		router.initializeLocal(1, new TiProcessMethod(processers));

		final BlockingQueue<TiResponse> responses = new LinkedBlockingQueue<TiResponse>();
		TiRequest request = new TiRequest(TiRequestMethod.Message);
		request.setBody("hi");
		router.createTransaction(request).sendRequestOnEvent(new TiEventTransaction() {
			public void responseReceived(TiTransaction t, TiResponse response) {
				responses.add(response);
			}

			// Timeouts are ignored here, so a missing answer shows up as a null from the poll and
			// fails at getBody.
			public void timeOut(TiTransaction t) {
			}
		});

		assertEquals("local:hi", responses.poll(5, TimeUnit.SECONDS).getBody().getString());
		// Dispose is reached only if the assertion passed.
		router.dispose();
	}
}
