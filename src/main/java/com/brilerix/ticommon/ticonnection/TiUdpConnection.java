package com.brilerix.ticommon.ticonnection;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * A datagram channel connected to one peer, driven like a TCP connection: each read or write is one
 * datagram, so a message must fit the buffer size.
 */
class TiUdpConnection extends TiTcpConnection
{
	TiUdpConnection(final DatagramChannel dc,final int bufferSize)
	{
		super(dc,(InetSocketAddress) dc.socket().getLocalSocketAddress(),(InetSocketAddress) dc.socket().getRemoteSocketAddress(),bufferSize);
	}
}
