/*
 * Serves one UDP channel shared by many remote peers. A receive thread reads datagrams and keys
 * them by the sender's address string, creating a multiplexed connection for a new address or
 * passing the data to the existing one. A send thread takes packets from a queue and sends each to
 * its connection's remote address. When a receive finds nothing, the receive thread waits on
 * recvRunnable. When a send is incomplete, the send thread sets _write, wakes the selector and
 * waits on _sendQueue. The run loop notifies the matching monitor once the channel key is readable
 * or writable.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

class TiUDPThreadListen extends Thread implements TiThreadReadWriteInterface{
	private final static TiTracer tracer = TiTracer.create(TiUDPThreadListen.class);
	private DatagramChannel _channel;
	private TiThreadPool _pool;
	private Selector _selector;
	private TiEventSocketAccept _event;
	/**
	 * Unbounded queue; its monitor is also where the send thread waits and where the selector loop
	 * wakes it.
	 */
	private LinkedBlockingQueue<TiUdpDataPacket> _sendQueue = new LinkedBlockingQueue<TiUdpDataPacket>();
	private Runnable recvRunnable = new Runnable(){

		@Override
		public void run() {
			TiConnection conn;
			ByteBuffer data ;
			while(true){
				// A new buffer is allocated on every pass, so each connection gets its own buffer
				// object.
				data = ByteBuffer.allocate(_bufferSize);
				InetSocketAddress remoteAddress;
				try {
					// The channel is non-blocking, so receive returns null when no datagram is
					// waiting; a datagram larger than the buffer is truncated.
					remoteAddress = (InetSocketAddress) _channel.receive(data);
					if(remoteAddress == null){
						// nothing pending: wait until the selector reports the channel readable
						synchronized (recvRunnable) {
							// _running is checked under the same monitor that dispose notifies
							// under. A dispose therefore cannot fall between this check and the
							// wait and leave the thread waiting.
							if(!_running) return;
							try {
								recvRunnable.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						continue;
					}
					
					// Peers are told apart by address string, so one host and port map to one
					// connection for as long as its entry stays in _map.
					String k = remoteAddress.toString();
					conn = _map.get(k);
					if (conn == null) {
						// 新建链接
						TiUdpMuiltplexConnection newConn = TiConnection.create(_channel, remoteAddress, _bufferSize);
						// The new connection gets a processor from the manager and is stored,
						// registered with interest 0 and given this first datagram, and then its
						// wakeup task is queued.
						newConn.setProcesser(_processManager.get(newConn));
						_map.put(k, newConn);
						newConn.register(TiUDPThreadListen.this, _selector, 0);
						newConn.setTimeOut(_timeOut);
						newConn.receive(data);
						_pool.addTask(newConn.wakeupSelector);
					}else{
						// 已有链接，接收数据
						if (conn.receive(data)) {
							_pool.addTask(conn.readRunnable);
						}
					}
				} catch (IOException e) {
					if(tracer.WarnAvailable()) tracer.Warn("Channel Receive Exception.", e);
					// _read is set and the selector woken, so OP_READ is armed again on the next
					// pass.
					_read = true;
					_selector.wakeup();
					// Only a closed channel or a disposed listener ends the thread; any other error,
					// such as an ICMP one, costs that datagram alone.
					if(!_running || !_channel.isOpen()) return;
				}
			}
		}
	};

	private boolean _write;
	private boolean _read;
	private int _bufferSize;
	private int _timeOut;
	private boolean _running;
	private HashMap<String, TiConnection> _map;
	private InetSocketAddress _address;
	private SelectionKey _selectionKey;
	private TiUdpDataPacket _sendingPacket;
	private iSocketProcessManager _processManager;

	TiUDPThreadListen(DatagramChannel channel, InetSocketAddress address, int size, int bufferSize, int timeOut, TiEventSocketAccept event)
	{
		_channel = channel;
		_address = address;
		_bufferSize = bufferSize;
		_timeOut = timeOut;
		_event = event;
		_running = true;

		// A pool size of 4 gives an initial capacity of 2048, which resizes after 1536 entries at
		// the default 0.75 load factor.
		_map = new HashMap<String, TiConnection>(size*512);
		_pool = TiThreadPool.create("UDP:"+address.toString(),size);
		
		setName("Listen: "+_address.toString());
		setPriority(MAX_PRIORITY);
		try {
			_selector =  Selector.open();

			// Registered with no interest; run adds OP_READ and OP_WRITE as _read and _write ask.
			// If open or register throws, _selectionKey stays null and run returns at once.
			_selectionKey = _channel.register(_selector, 0);
			_read = true;
		} catch (Exception e) {
			if(tracer.ErrorAvailable())tracer.Error(e);
		}

	}

	void setEvent(TiEventSocketAccept event){
		_event = event;
	}

	void setProcessManager(iSocketProcessManager processManager){
		_processManager = processManager;
	}

	public void run() {
		if (_selectionKey == null)
			return;

		Thread recvThread = new Thread(recvRunnable);
		recvThread.setName(getName() + " - RecvThread");
		recvThread.setDaemon(true);
		recvThread.setPriority(Thread.MAX_PRIORITY);
		recvThread.start();
		
		Thread sendThread = new Thread(sendRunnable);
		sendThread.setName(getName() + " - SendThread");
		sendThread.setDaemon(true);
		sendThread.setPriority(Thread.MAX_PRIORITY);
		sendThread.start();
		// _read and _write are only ever set true in this class, so once set, their interest bit
		// is ORed in again on every pass.
		while(_running){
			try {
				if(_write)
					_selectionKey.interestOps(_selectionKey.interestOps()|SelectionKey.OP_WRITE);

				if(_read)
					_selectionKey.interestOps(_selectionKey.interestOps()|SelectionKey.OP_READ);

				int s = _selector.select();
				if(tracer.DebugAvailable()) tracer.Debug("Listener - SelectedKeys: "+s+", RegKeys: "+_selector.keys().size());
				if(s>0)
				{
					Iterator<SelectionKey> iter = _selector.selectedKeys().iterator();
					while (iter.hasNext()) 
					{
						SelectionKey key = iter.next();
						iter.remove();
						// 如果收到OP_READ请求
						if (key.isReadable()) 
						{
							// The interest bit is cleared before notifying, so select stops
							// reporting the same readiness until the next pass arms it again.
							key.interestOps(key.interestOps()&~SelectionKey.OP_READ);
							synchronized (recvRunnable) {
								recvRunnable.notify();
							}
						}
						else if (key.isWritable()) 
						{
							key.interestOps(key.interestOps()&~SelectionKey.OP_WRITE);
							synchronized (_sendQueue) {
								// Wakes the send thread after a partial send, so it retries the
								// packet still held in _sendingPacket.
								_sendQueue.notify();
							}
						}
					}
				}
			} catch (Exception e) {
				if(tracer.ErrorAvailable())tracer.Error(e);
			}
		}

		try {
			_selector.close();
		} catch (IOException e) {
			if(tracer.ErrorAvailable())tracer.Error(e);
		}

	
	}
	
	/**
	 * Drops the entry, so the next datagram from that address creates a new connection.
	 */
	void remove(String k){
		_map.remove(k);
	}

	/**
	 * Clears _running, notifies the receive thread, wakes the selector and queues a packet built
	 * from null arguments as the send thread's stop marker.
	 */
	void dispose() {
		_running = false;
		synchronized (recvRunnable) {
			recvRunnable.notify();
		}
		_pool.dispose();
		_selector.wakeup();
		_sendQueue.add(TiUdpDataPacket.create(null, null, null, null, null));//退出
	}

	/**
	 * Packets are sent in queue order, one at a time; each stays in _sendingPacket until it is
	 * fully sent or has failed.
	 */
	public void addSendPacket(TiUdpDataPacket packet) {
		_sendQueue.add(packet);
	}
	
	private Runnable sendRunnable = new Runnable() {
		
		public void run() {
			while(true){
				try {
					// A packet left over from a partial send is retried before the queue is read
					// again.
					if(_sendingPacket == null) _sendingPacket = _sendQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(_sendingPacket == null || _sendingPacket.udpConn == null) return;//退出
				int s = 0;
				{
					TiUdpDataPacket packet = _sendingPacket;
					// For a closed connection nothing is sent: SendFailed runs and the packet is
					// cleared.
					if(packet.udpConn.isConnected()){
						try {
							// On a non-blocking channel, send writes the whole datagram or
							// nothing; 0 means the socket buffer had no room.
							s = _channel.send(packet.Buffer, packet.udpConn.getRemoteAddress());//发包
						} catch (IOException e) {
							if(tracer.InfoAvailable())
							{
								tracer.Info("Write: IOEx. Conn: "+packet.udpConn+", "+e.getLocalizedMessage());
								if(packet.Log!=null) tracer.Info("[IOEx]Write: "+s+", Conn: "+packet.udpConn+", \r\n"+packet.Log);
								else if(tracer.InfoAvailable())tracer.Info("[IOEx]Write: "+s+", Conn: "+packet.udpConn);
							}
							if (packet.SendFailed != null) {
								packet.SendFailed.run();
							}
							packet.clear();
							_sendingPacket = null;
						} catch (Exception e) {
							if(tracer.InfoAvailable()) 
							{
								tracer.Info("Write: Ex. Conn: "+packet.udpConn, e);
								if(packet.Log!=null) tracer.Info("[Ex]Write: "+s+", Conn: "+packet.udpConn+", \r\n"+packet.Log, e);
								else if(tracer.InfoAvailable())tracer.Info("[Ex]Write: "+s+", Conn: "+packet.udpConn);
							}
							if (packet.SendFailed != null) {
								packet.SendFailed.run();
							}
							packet.clear();
							_sendingPacket = null;
						}
						
						// Success needs a positive count and isFinished. Otherwise the send thread
						// waits for a writable event and then loops to retry.
						if(s > 0 && packet.isFinished()){
							packet.udpConn.keepAlive();//保持连接存活
							
							if(packet.Log!=null) tracer.Info("Write Success: "+s+", Conn: "+packet.udpConn+", \r\n"+packet.Log);
							
							if (packet.SendSuccess != null) {
								packet.SendSuccess.run();
							}
							else {
								if(tracer.InfoAvailable())tracer.Info("Write Success: "+s+", Conn: "+packet.udpConn);
							}
							
							packet.clear();
							_sendingPacket = null;
						}else{
							// not fully sent: wait until the selector reports the channel writable
							synchronized (_sendQueue) {
								_write = true;
								_selector.wakeup();
								try {
									_sendQueue.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							continue;
						}
					}else{
						
						if(tracer.InfoAvailable()) 
						{
							if(packet.Log!=null) tracer.Info("Write: UdpConnection Closed. Conn: "+packet.udpConn+", \r\n"+packet.Log);
							else tracer.Info("Write: UdpConnection Closed. Conn: "+packet.udpConn);
						}
						if (packet.SendFailed != null) {
							packet.SendFailed.run();
						}
						packet.clear();
						_sendingPacket = null;
					}
				}
			}
		}
	};
	
	/**
	 * Forwards to the event given at construction or through setEvent.
	 */
	protected void accept(TiConnection connection) {
		_event.accept(connection);
		
	}

	/**
	 * Queues the connection's read task on this listener's pool.
	 */
	protected void receive(TiConnection connection) {
		_pool.addTask(connection.readRunnable);
		
	}

	/**
	 * The add methods do nothing here, because this listener arms its single channel key itself
	 * through _read and _write.
	 */
	@Override
	public void addNewConnection(TiConnection connection) {
	}

	@Override
	public void addWriteKey(SelectionKey key) {
	}

	@Override
	public void addReadKey(SelectionKey key) {
	}
}
