package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

/**
 * One datagram queued on the shared channel of a TiUDPThreadListen, with its callbacks. A packet
 * without a connection tells the send thread to quit.
 */
class TiUdpDataPacket
{
	TiUdpMuiltplexConnection udpConn;
	ByteBuffer Buffer;
	Runnable SendSuccess;
	Runnable SendFailed;
	String Log;
	
	static TiUdpDataPacket create(final TiUdpMuiltplexConnection conn,final ByteBuffer buffer,final Runnable send_s,final Runnable send_f,final String log)
	{
		final TiUdpDataPacket packet=new TiUdpDataPacket();
		packet.udpConn=conn;
		packet.Buffer=buffer;
		packet.SendSuccess=send_s;
		packet.SendFailed=send_f;
		packet.Log=log;
		return packet;
	}
	
	boolean isFinished()
	{
		return Buffer==null||!Buffer.hasRemaining();
	}
	
	void clear()
	{
		Buffer=null;
	}
}
