/*
 * Routes requests to remote service instances by keeping a static table of 256 routers, one per
 * service id, each holding that service's endpoint list and a parallel array of lazily opened
 * connections. initialize connects to a registry address, attaches the static event handler and
 * sends Register. Incoming Notify transactions build routers into a temporary table, and an
 * incoming Register swaps that table in and reports success. A router's createTransaction picks a
 * connection slot by route type. If the slot is empty or disconnected, the caller blocks until the
 * connect callback fires or 15 seconds pass. On disconnect, the slot named by the connection's
 * agent Id is cleared.
 */
package com.brilerix.ticommon.tirouter;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.TiSocketConnector;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiContainer;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ticommon.tiutil.TiProcessMethod;

import java.util.ArrayList;
import java.util.Random;

public class TiRouter implements TiTransactionReceived {
	private final static TiTracer _tracer = TiTracer.create(TiRouter.class);

	private TiRouteType _type;
	/**
	 * Live table indexed by service id read as unsigned, 0..255; volatile so the whole-array swap
	 * in the Register branch is seen by other threads.
	 */
	private static volatile TiRouter[] _map;
	/**
	 * One connector shared by every router, so dispose on any router disposes it for all.
	 */
	private static TiSocketConnector _socket;
	private String _serviceName;
	private ArrayList<TiRouterInfo> _routerInfoList = new ArrayList<TiRouterInfo>();
	/**
	 * One slot per entry in _routerInfoList at the same index. It stays null until connected or
	 * after a disconnect, and is sized only by init().
	 */
	private TiConnection[] _connArray;
	private static TiCallback<Boolean> _callback;
	/**
	 * Routers are collected here while Notify transactions arrive, so lookups keep using the old
	 * _map until the table is complete.
	 */
	private static TiRouter[] _tempMap;
	private static Random _random = new Random(System.nanoTime());
	private TiLocalConnection _localConn;

	static {
		_map = new TiRouter[256];
		_socket = new TiSocketConnector(10, 32768, 300);
	}

	public TiRouter(String serviceName, int routerType) {
		_serviceName = serviceName;

		// Codes 1 to 4 give From, To, Random and Local; any other value, such as 0, gives Default.
		switch (routerType) {
		case 1:
			_type = TiRouteType.From;
			break;
		case 2:
			_type = TiRouteType.To;
			break;
		case 3:
			_type = TiRouteType.Random;
			break;
		case 4:
			_type = TiRouteType.Local;
			break;
		default:
			_type = TiRouteType.Default;
			break;
		}
	}

	public TiRouter(String serviceName, TiRouteType type) {
		_serviceName = serviceName;
		_type = type;
	}

	/**
	 * The callback passed here ignores the result.
	 */
	public static void initialize(String address) {
		initialize(address, new TiCallback<Boolean>() {
			@Override
			public void process(Boolean isSuccess) {
			}
		});
	}

	/**
	 * Local routers send every request through this connection, so this must run before their
	 * createTransaction is used.
	 */
	public void initializeLocal(int localId, TiProcessMethod method) {
		_localConn = new TiLocalConnection(_serviceName, localId);
		_localConn.setEvent(method);
	}

	/**
	 * The callback gets true once a Register transaction arrives on the registry connection, and
	 * false on connect failure or a thrown exception.
	 */
	public static void initialize(String address, TiCallback<Boolean> callback) {
		_callback = callback;
		_tempMap = new TiRouter[256];

		try {
			_socket.connect(address, new TiEventSocketConnect() {
				@Override
				public void connected(TiConnection conn) {
					conn.setEvent(event);
					// Later Notify and Register transactions on this connection are handled by
					// event.
					conn.createTransaction(new TiRequest(TiRequestMethod.Register)).sendRequest();
				}

				@Override
				public void connectFailed() {
					_callback.process(false);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			_tracer.Critical(e);
			callback.process(false);
		}
	}

	// Builds the routing table: method 3 delivers one service's routes, method 112 completes the table.
	private static TiTransactionReceived event = new TiTransactionReceived() {
		@Override
		public void transactionCreated(TiConnection conn, TiTransaction tran) {
			TiRequest request = tran.getRequest();
			if (request.getMethod() == TiRequestMethod.Notify) {
				TiRouter router = null;
				for (TiHeader header : request.getHeaders()) {
					TiRouterInfo info = TiObjectConverter.getObject(TiRouterInfo.class, header.getValue());
					// A header whose service name differs from the previous header's starts a new
					// router; the router held when the loop ends is the one stored.
					if (router == null || !(router.getName().equals(info.ServiceName))) {
						router = new TiRouter(info.ServiceName, info.RouteType);
					}
					router.addRouter(info);
				}

				// Sizes the connection array only after every info has been added.
				router.init();

				_tempMap[TiRouteService.get(router.getName())] = router;
			} else if (request.getMethod() == TiRequestMethod.Register) {
				// Replacing the reference publishes the complete table in one step.
				_map = _tempMap;
				_callback.process(true);
			}
		}

		@Override
		public void disconnected(TiConnection con) {
		}
	};

	public static TiRouterInfo getRouterInfo(byte routerId, int index) {
		TiRouter router = get(routerId);

		if (router != null) {
			return router._routerInfoList.get(index);
		} else
			return null;
	}

	public static TiRouter get(byte routerId) {
		// Masking maps negative bytes to 128..255, e.g. (byte) -1 becomes 255.
		return _map[routerId & 0xFF];
	}

	/**
	 * Writes into the live table; the next completed initialize replaces it.
	 */
	public static void setRouter(byte routerId, TiRouter router) {
		_map[routerId & 0xFF] = router;
	}

	public void init() {
		_connArray = new TiConnection[_routerInfoList.size()];
	}

	public int getSize() {
		return _routerInfoList.size();
	}

	public TiTransaction createTransaction(TiRequest request) {
		// From keys on header 1 and To on header 2. Random passes -1 to get a random slot, and
		// Default passes 0, which always uses slot 0.
		switch (_type) {
		case From:
			return createTransaction(request.getHeader((byte) 1).getLong(), request);
		case To:
			return createTransaction(request.getHeader((byte) 2).getLong(), request);
		case Random:
			return createTransaction(-1L, request);
		case Local:
			return _localConn.createTransaction(request);
		default:
			return createTransaction(0L, request);
		}
	}

	/**
	 * Unlike the long overload, serverId is the slot index itself, not hashed.
	 */
	public TiTransaction createTransaction(int serverId, TiRequest request) {
		if (_type == TiRouteType.Local)
			return _localConn.createTransaction(request);

		TiConnection conn;
		{
			TiConnection[] array = _connArray;
			if (array.length > serverId)
				conn = array[serverId];
			else
				conn = null;
		}

		if (conn == null || !conn.isConnected()) {
			if (_routerInfoList.size() > serverId) {
				final TiContainer container = new TiContainer();
				final int id = serverId;
				final TiRouterInfo info = _routerInfoList.get(serverId);

				if (info != null) {
					// Only one thread per router connects at a time. The slot is checked again
					// because another thread may have connected it while this one waited for the
					// lock.
					synchronized (this) {
						TiConnection current = _connArray.length > id ? _connArray[id] : null;
						if (current != null && current.isConnected())
							return current.createTransaction(request);
						// Holding info before connecting means the callback's notify cannot run
						// before wait starts, since wait releases the lock.
						synchronized (info) {
							try {
								_socket.connect(info.IpAddress, new TiEventSocketConnect() {
									@Override
									public void connected(TiConnection conn) {
										conn.setEvent(TiRouter.this);
										conn.setAgent(info);
										_connArray[id] = conn;
										// The transaction is made inside the callback and handed
										// back to the waiting caller through container.
										container.Object = conn.createTransaction(request);
										synchronized (info) {
											info.notify();
										}
									}

									@Override
									public void connectFailed() {
										synchronized (info) {
											info.notify();
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								_tracer.Critical(e);
								// If connect throws, the caller falls back to the earlier
								// connection, if any.
								return conn != null ? conn.createTransaction(request) : null;
							}

							// Wait up to 15 seconds for the connect callback.
							try {
								info.wait(15000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					// container stays empty after a failure or timeout, so control falls through
					// to the old connection or to null with an error log.
					if (container.Object != null) {
						return (TiTransaction) container.Object;
					}
				}
			}
		}

		if (conn != null)
			return conn.createTransaction(request);

		if (_tracer.ErrorAvailable()) {
			_tracer.Error("Router Name: " + getName() + ". Router Id: " + serverId + " is Null. connArray length is "
					+ _connArray.length + ". _routerInfoList.size() is " + _routerInfoList.size() + ".");
		}

		return null;
	}

	/**
	 * A positive key picks slot key % slot count, e.g. key 10 with 3 slots gives slot 1. Zero
	 * picks slot 0, and a negative key picks a random slot.
	 */
	public TiTransaction createTransaction(long routeKey, TiRequest request) {
		if (_type == TiRouteType.Local)
			return _localConn.createTransaction(request);

		TiConnection conn = null;

		int index = 0;

		if (routeKey > 0) {
			index = (int) (routeKey % _connArray.length);
			conn = _connArray[index];
		} else if (routeKey == 0) {
			conn = _connArray[index];
		} else if (routeKey < 0) {
			index = _random.nextInt(_connArray.length);
			conn = _connArray[index];
		}

		// A missing or disconnected slot is reopened through createConnection.
		if (conn == null || !conn.isConnected()) {
			if (_routerInfoList.size() > index) {
				TiRouterInfo info = _routerInfoList.get(index);

				if (info != null) {
					conn = createConnection(index, info);
				}
			}
		}

		if (conn != null)
			return conn.createTransaction(request);

		if (_tracer.ErrorAvailable()) {
			_tracer.Error("[" + _serviceName + "] Router Id: " + index + " is Null. connArray length is "
					+ _connArray.length + ". _routerInfoList.size() is " + _routerInfoList.size() + ".\r\n" + request);
		}

		return null;
	}

	/**
	 * Synchronized on the router, so concurrent callers for any slot run one at a time. A non-null
	 * slot is returned as it is. Otherwise the slot is returned after the callback or the
	 * 15-second wait, and is still null if the connect failed or timed out.
	 */
	private synchronized TiConnection createConnection(final int index, final TiRouterInfo info) {
		if (_connArray[index] != null) {
			return _connArray[index];
		}

		synchronized (info) {
			try {
				_socket.connect(info.IpAddress, new TiEventSocketConnect() {
					@Override
					public void connected(TiConnection conn) {
						conn.setEvent(TiRouter.this);
						conn.setAgent(info);
						_connArray[index] = conn;
						synchronized (info) {
							info.notify();
						}
					}

					@Override
					public void connectFailed() {
						synchronized (info) {
							info.notify();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				_tracer.Critical(e);
				return _connArray[index];
			}

			// Wait up to 15 seconds for the connect callback.
			try {
				info.wait(15000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return _connArray[index];
		}
	}

	public synchronized void addRouter(TiRouterInfo info) {
		_routerInfoList.add(info);
	}

	public String getName() {
		return _serviceName;
	}

	@Override
	public void transactionCreated(TiConnection conn, TiTransaction tran) {
	}

	/**
	 * The agent is the info set at connect time, so its Id must equal the info's position in
	 * _routerInfoList for the right slot to be cleared.
	 */
	@Override
	public void disconnected(TiConnection con) {
		TiRouterInfo info = (TiRouterInfo) con.getAgent();
		_connArray[info.Id] = null;
	}

	/**
	 * Because _socket is static, this closes connections for every router, not only this one.
	 */
	public void dispose() {
		if (_socket != null) {
			_socket.dispose();
		}

		if (_localConn != null) {
			_localConn.dispose();
		}
	}
}
