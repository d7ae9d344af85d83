/*
 * Adds TLS to a connection by wrapping the per-connection socket processor that the manager
 * supplies, using an SSLEngine. Raw bytes handed to read are copied into peerNetData. While the
 * engine is handshaking, doHandshake advances the handshake. Once the engine reports
 * NOT_HANDSHAKING, readData unwraps records into peerAppData and passes the plaintext to the inner
 * processor. Outgoing handshake records are sent with a callback that re-enters doHandshake. When
 * the handshake completes, finishEvent hands the connection to the accept or connect agent stored
 * on it. The four buffers persist across calls, so partial records carry over from one read to the
 * next.
 */
package com.brilerix.ticommon.ticonnection.ssl;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketAccept;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionProcesser;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class TiTLSConnection implements iSocketProcesser {
	private final static TiTracer tracer = TiTracer.create(TiTLSConnection.class);
	private iSocketProcesser _processer;
	private SSLEngine _tlsEngine;
	// 주의: TiTLSConnection을 사용하는 iSocketProcesser에서는 Read후에 Buffer 를 버리면 안된다.
	// TLS 처리가 끝나지 않으면
	// 버퍼에 Data가 있을 수 있다.
	private ByteBuffer myAppData;
	private ByteBuffer myNetData;
	private ByteBuffer peerAppData;
	/**
	 * Kept in read mode between calls: the bytes from position to limit are encrypted input not
	 * yet unwrapped, and they carry over to the next read.
	 */
	private ByteBuffer peerNetData;

	public TiTLSConnection(TiConnection conn, SSLEngine sslEngine, iSocketProcessManager manager) {
		_tlsEngine = sslEngine;
		try {
			_tlsEngine.beginHandshake();
		} catch (SSLException e) {
			if (tracer.WarnAvailable()) {
				tracer.Error(e);
			}
		}
		SSLSession session = _tlsEngine.getSession();
		// The sizes come from the session so that one whole TLS record, or its decrypted contents,
		// fits in a buffer.
		myNetData = ByteBuffer.allocate(session.getPacketBufferSize());
		peerNetData = ByteBuffer.allocate(session.getPacketBufferSize());
		myAppData = ByteBuffer.allocate(session.getApplicationBufferSize());
		peerAppData = ByteBuffer.allocate(session.getApplicationBufferSize());
		// Starting with limit 0 makes hasRemaining false, so a NEED_UNWRAP step does nothing until
		// read has supplied peer bytes.
		peerNetData.position(0);
		peerNetData.limit(0);

		_processer = manager.get(conn);
		// The handshake is driven here only when the engine has a task to run or data to produce;
		// an engine waiting in NEED_UNWRAP is advanced later from read, once peer bytes arrive.
		if (_tlsEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK
				|| _tlsEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
			doHandshake(conn);
		}
	}

	/**
	 * Reports whether doHandshake can keep looping without new network input. For example,
	 * NEED_UNWRAP with an empty peerNetData gives false, so the loop stops and waits for the next
	 * read.
	 */
	private boolean getStatus(SSLEngineResult.HandshakeStatus state) {
		if (state == SSLEngineResult.HandshakeStatus.NEED_TASK || state == SSLEngineResult.HandshakeStatus.NEED_WRAP
				|| (state == SSLEngineResult.HandshakeStatus.NEED_UNWRAP && peerNetData.hasRemaining())) {
			return true;
		}
		return false;
	}

	@Override
	public void setEvent(Object event) {
		iSocketProcesser processer = _processer;
		if (processer != null)
			processer.setEvent(event);
	}

	/**
	 * Each pass handles the current handshake status and sets flag only when another pass can make
	 * progress. The NEED_WRAP branch leaves flag false, because progress continues from the send
	 * callback instead.
	 */
	private void doHandshake(final TiConnection conn) {
		if (tracer.InfoAvailable())
			tracer.Info("Start: " + Thread.currentThread().getName() + ", About to do handshake..."
					+ _tlsEngine.getHandshakeStatus() + ", conn: " + conn + ", Thread: "
					+ Thread.currentThread().getName());
		boolean flag;

		do {
			flag = false;
			switch (_tlsEngine.getHandshakeStatus()) {
			case NEED_UNWRAP:
				SSLEngineResult result;
				if (peerNetData.hasRemaining()) {
					try {

						result = _tlsEngine.unwrap(peerNetData, peerAppData);
					} catch (SSLException e) {
						if (tracer.WarnAvailable()) {
							tracer.Warn("Status: " + _tlsEngine.getHandshakeStatus()
									+ ", A problem was encountered while processing the data that caused the SSLEngine to abort. Will try to properly close connection..."
									+ conn + ", Thread: " + Thread.currentThread().getName(), e);
						}
						engineClose(conn);
						break;
					}
					switch (result.getStatus()) {
					// An incomplete record: flag stays false, so the loop exits and the next read
					// appends more bytes before unwrapping again.
					case BUFFER_UNDERFLOW:
						if (tracer.InfoAvailable())
							tracer.Info("TLS: BUFFER_UNDERFLOW, " + _tlsEngine.getHandshakeStatus() + ", conn: " + conn
									+ ", Thread: " + Thread.currentThread().getName());
						break;
					case BUFFER_OVERFLOW:
						peerAppData.clear();

						if (tracer.InfoAvailable())
							tracer.Info("TLS: BUFFER_OVERFLOW, " + _tlsEngine.getHandshakeStatus() + ", conn: " + conn
									+ ", Thread: " + Thread.currentThread().getName());
						break;
					case OK:
					if (tracer.InfoAvailable())
						tracer.Info("TLS: OK, " + _tlsEngine.getHandshakeStatus() + ", conn: " + conn + ", Thread: "
								+ Thread.currentThread().getName());
						// Anything unwrapped during the handshake is dropped by this clear,
						// leaving peerAppData empty in write mode for the next unwrap.
						peerAppData.clear();
						flag =  getStatus(_tlsEngine.getHandshakeStatus());
						// One more pass is forced when the handshake has just ended, so that the
						// NOT_HANDSHAKING branch runs finishEvent.
						if (_tlsEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
							flag = true;
						}
						break;
					default:
						if (tracer.InfoAvailable())
							tracer.Info("TLS UNWRAP result: CLOSED, conn: " + conn + ", Thread: "
									+ Thread.currentThread().getName());
						engineClose(conn);
						break;
					}
				}
				break;
			case NOT_HANDSHAKING:
			case FINISHED:
				// finishEvent runs only once the engine itself reports NOT_HANDSHAKING, not when
				// the status is merely FINISHED.
				if (isNotHandShaking(conn)) {
					finishEvent(conn);
					// peerAppData is in its cleared state here, so hasRemaining reports free
					// space; readData then unwraps any encrypted bytes still left in peerNetData.
					if (peerAppData.hasRemaining()) {
						readData(conn);
					}
				}
				break;
			
			case NEED_WRAP:
				SSLEngineResult result1;
				// The buffer is reused for every flight of handshake records, so it is reset to
				// the front before each wrap.
				myNetData.clear();
				try {
					result1 = _tlsEngine.wrap(myAppData, myNetData);
				} catch (SSLException e) {
					if (tracer.WarnAvailable())
						tracer.Warn(
								"A problem was encountered while processing the data that caused the SSLEngine to abort. Will try to properly close connection..."
										+ conn + ", Thread: " + Thread.currentThread().getName(),
								e);
					engineClose(conn);
					break;
				}
				switch (result1.getStatus()) {
				case BUFFER_OVERFLOW:
					if (tracer.InfoAvailable())
						tracer.Info(new SSLException(
								"Buffer overflow occured after a wrap. I don't think we should ever get here." + conn
										+ ", Thread: " + Thread.currentThread().getName()));
					break;
				case BUFFER_UNDERFLOW:
					if (tracer.InfoAvailable())
						tracer.Info(new SSLException(
								"Buffer underflow occured after a wrap. I don't think we should ever get here." + conn
										+ ", Thread: " + Thread.currentThread().getName()));
					break;
				case CLOSED:
					if (tracer.InfoAvailable())
						tracer.Info("TLS Engine: WRAP, CLOSE: " + conn + ", Thread: "
								+ Thread.currentThread().getName() + ", _tlsEngine: " + "isOutboundDone");
					engineClose(conn);
					break;
				case OK:
					myNetData.flip();
					// continue the handshake once the wrapped data has been sent
					Runnable dotask = new Runnable() {
						public void run() {
							SSLEngineResult.HandshakeStatus state = _tlsEngine.getHandshakeStatus();
							// Because the first test is state != NEED_TASK, the callback re-enters
							// doHandshake for every status except NEED_TASK.
							if (state != SSLEngineResult.HandshakeStatus.NEED_TASK
									|| state == SSLEngineResult.HandshakeStatus.NEED_WRAP
									|| state == SSLEngineResult.HandshakeStatus.FINISHED
									|| state == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
								doHandshake(conn);
						}
					};
					// flag is still false, so this loop ends after queuing the send; the handshake
					// resumes from dotask.
					conn.sendBuffer(myNetData, dotask);
				}
				break;
			case NEED_TASK:
				Runnable runnable;
				// Delegated tasks run one after another on the calling thread until the engine has
				// no more.
				while ((runnable = _tlsEngine.getDelegatedTask()) != null) {
					runnable.run();
				}
				flag = getStatus( _tlsEngine.getHandshakeStatus());
				break;
			default:
				throw new IllegalStateException("Invalid SSL status: " + _tlsEngine.getHandshakeStatus() + ", conn: "
						+ conn + ", Thread: " + Thread.currentThread().getName());
			}
		} while (flag);
	}

	@Override
	public void read(TiConnection conn, ByteBuffer nets) {
		do {
			resetPeerNetData(nets);
			if (isNotHandShaking(conn)) {
				readData(conn);
			} else {
				doHandshake(conn);
			}
			if (!(conn.isConnected() && nets.hasRemaining())) {
				break;
			}
		} while (true);
	}

	/**
	 * Returns true only when it has closed the engine, on CLOSED or on any exception; otherwise it
	 * returns false. It keeps unwrapping while results are OK and input remains.
	 */
	private boolean readData(TiConnection conn) {
		try {
			SSLEngineResult result;
			// decrypt data from peerNetData
			do {
				if (!(peerNetData.hasRemaining())) {
					return false;
				}

				if (tracer.DebugAvailable()) {
					long time = System.currentTimeMillis();
					int rem = peerNetData.remaining();
					result = _tlsEngine.unwrap(peerNetData, peerAppData);
					tracer.Debug("peerNetData: " + rem + ", peerAppData: " + peerAppData.position() + ", Conn: " + conn
							+ ", UNWRAP time: " + (System.currentTimeMillis() - time));
				} else {
					result = _tlsEngine.unwrap(peerNetData, peerAppData);
				}
				switch (result.getStatus()) {
				case CLOSED:
					if (tracer.WarnAvailable())
						tracer.Warn("read.unwrap: " + result);
					engineClose(conn);
					return true;
				case OK:
					// Flip to read mode so the inner processor sees exactly the decrypted bytes,
					// then clear it for the next unwrap.
					peerAppData.flip();
					if (peerAppData.hasRemaining()) {
						_processer.read(conn, peerAppData);
					}
					peerAppData.clear();
					break;
				// when OK, GOOD. loop again, and UNWRAP again.
				case BUFFER_OVERFLOW:
					// this shouldn't happen, as the buffers are sized from the SSLSession;
					// the application data is dropped.
					peerAppData.clear();
					break;
				case BUFFER_UNDERFLOW:
					// compact peerNetData to get more space at the end of the buffer,
					// to better receive data
					int remaining = peerNetData.remaining();
					// The partial record is moved to the front and the buffer stays in read mode.
					// Since the status is not OK, the loop ends, and the next resetPeerNetData
					// appends after these bytes.
					System.arraycopy(peerNetData.array(), peerNetData.position(), peerNetData.array(), 0, remaining);
					peerNetData.limit(remaining);
					peerNetData.position(0);
					break;
				}
			} while (result != null && result.getStatus() == SSLEngineResult.Status.OK);
		} catch (Exception e) {
			if (tracer.WarnAvailable())
				tracer.Warn("read.Exception, conn: " + conn + ", Thread: " + Thread.currentThread().getName(), e);
			// Exceptions thrown by the inner processor's read also land here and close the engine
			// and the connection.
			engineClose(conn);
			return true;
		}
		return false;
	}

	/**
	 * Appends nets to the unread bytes. Example: with position 100, limit 130 and capacity C, the
	 * 30 unread bytes move to 0..29, and up to C-30 bytes of nets are appended, advancing nets by
	 * the same amount. The flip then leaves position 0. Both buffers are read through array(), so
	 * they must be array-backed.
	 */
	private void resetPeerNetData(ByteBuffer nets) {
		// move the unread data of peerNetData to the front of the buffer
		// and set the position after it, so new data can be appended.
		int rem = peerNetData.remaining();
		if (rem > 0) {
			// System.arraycopy copies overlapping ranges as if through a temporary array, so
			// moving bytes toward the front within one array is correct.
			System.arraycopy(peerNetData.array(), peerNetData.position(), peerNetData.array(), 0,
					peerNetData.remaining());
		}
		peerNetData.position(rem);
		peerNetData.limit(peerNetData.capacity());

		// 1. copy as much of nets as fits into peerNetData
		// 2. increment nets position by the same amount
		rem = peerNetData.remaining();
		if (nets.remaining() > rem) {
			peerNetData.put(nets.array(), nets.position(), rem);
			nets.position(nets.position() + rem);
		} else {
			peerNetData.put(nets.array(), nets.position(), nets.remaining());
			nets.position(nets.limit());
		}
		peerNetData.flip();
	}

	@Override
	public void dispose(TiConnection conn) {
		if (_processer != null) {
			engineClose(null);
			_processer.dispose(conn);
			_processer = null;
		}
	}

	/**
	 * Each direction is closed only if it is not already done. The SSLException that closeInbound
	 * throws, for example when no close_notify arrived, is ignored.
	 */
	private void engineClose(TiConnection conn) {
		if (tracer.InfoAvailable())
			tracer.Info("TLS Engine: engineClose: " + conn + ", Thread: " + Thread.currentThread().getName());
		if (_tlsEngine.isOutboundDone()) {
			if (tracer.WarnAvailable())
				tracer.Warn("TLS Engine: engineClose: " + conn + ", Thread: " + Thread.currentThread().getName()
						+ ", _tlsEngine: " + "isOutboundDone");
		} else {
			_tlsEngine.closeOutbound();
		}
		if (_tlsEngine.isInboundDone()) {
			if (tracer.WarnAvailable())
				tracer.Warn("TLS Engine: engineClose: " + conn + ", Thread: " + Thread.currentThread().getName()
						+ ", _tlsEngine: " + "isInboundDone");
		} else {
			try {
				_tlsEngine.closeInbound();
			} catch (SSLException ex) {
			}
		}
		if (conn != null) {
			// A connection closed before its handshake completed is reported to a connecting agent
			// as connectFailed.
			if (!isNotHandShaking(conn)) {
				if (conn.getAgent() != null && conn.getAgent() instanceof TiEventSocketConnect)
					((TiEventSocketConnect) conn.getAgent()).connectFailed();
			}
			conn.close();
		}
	}

	private void finishEvent(TiConnection conn) {
		if (tracer.InfoAvailable())
			tracer.Info("HAND_SHAKE finishEvent: " + conn + ", Thread: " + Thread.currentThread().getName()
					+ ", Status: "+ _tlsEngine.getHandshakeStatus()+", conn.Agent = " + conn.getAgent());
		Object agnet = conn.getAgent();
		if (agnet == null)
			return;
		// The agent is cleared before it is notified, so a later call finds no agent and returns
		// at the null check.
		conn.setAgent(null);
		if (_tlsEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
			conn.setEngine(_tlsEngine);
		if (agnet instanceof TiEventSocketAccept) {
			if (tracer.InfoAvailable())
				tracer.Info("[Listen]TLS Connection Accepted. conn: " + conn);
			((TiEventSocketAccept) agnet).accept(conn);
		} else if (agnet instanceof TiEventSocketConnect) {
			if (tracer.InfoAvailable())
				tracer.Info("[Connect]TLS Connection Connected. conn: " + conn);
			((TiEventSocketConnect) agnet).connected(conn);
		}
	}

	private boolean isNotHandShaking(TiConnection conn) {
		SSLEngineResult.HandshakeStatus state = _tlsEngine.getHandshakeStatus();
		return (state == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING);
	}

	@Override
	public void onDisconnected(TiConnection conn) {
		iSocketProcesser processer = _processer;
		if (processer != null)
			processer.onDisconnected(conn);
	}

	public TiTransaction createTransaction(TiRequest request) {
		iSocketProcesser processer = _processer;
		// Transactions are available only when the inner processor supports them; otherwise,
		// including after dispose, the result is null.
		if (processer instanceof TiTransactionProcesser) {
			return ((TiTransactionProcesser) processer).createTransaction(request);
		}
		return null;
	}
}
