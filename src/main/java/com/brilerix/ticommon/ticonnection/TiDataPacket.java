package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * One queued outbound write with its callbacks. After process() runs, sourceBuffer holds the
 * plaintext and Buffer holds the wrapped bytes waiting to be sent.
 */
public class TiDataPacket
{
	ByteBuffer Buffer;
	ByteBuffer sourceBuffer;
	Runnable SendSuccess;
	Runnable SendFailed;
	String Log;
	
	public static TiDataPacket create(final ByteBuffer buffer,final Runnable send_s,final Runnable send_f,final String log)
	{
		return new TiDataPacket(buffer,send_s,send_f,log);
	}
	
	private TiDataPacket(final ByteBuffer b,final Runnable s,final Runnable f,final String log)
	{
		Buffer=b;
		SendSuccess=s;
		SendFailed=f;
		Log=log;
	}
	
	/**
	 * With TLS in use, the packet is done only when both the plaintext and the wrapped bytes are
	 * drained.
	 */
	public boolean  isFinished() 
	{
		if(sourceBuffer==null) return !Buffer.hasRemaining();
		
		return !Buffer.hasRemaining()&&!sourceBuffer.hasRemaining();
	}
	
	public boolean isEmpty()
	{
		return Buffer==null&&sourceBuffer==null;
	}
	
	public void clear()
	{
		Buffer=null;
		sourceBuffer=null;
	}
	
	/**
	 * The first call makes outbuffer the send buffer with nothing readable (limit = position).
	 * Each call moves unsent bytes to the front and appends new wrapped output. For example,
	 * position 10 and limit 30 move 20 bytes to 0..19, and wrap writes from 20. Every result flips
	 * Buffer back for reading, so after an overflow or a close only the bytes written are readable.
	 */
	public void process(final SSLEngine engine,final ByteBuffer outbuffer) throws SSLException
	{	
		if(sourceBuffer==null)
		{
			sourceBuffer=Buffer;
			Buffer=outbuffer;
			Buffer.limit(Buffer.position());
		}		
		
		int length=Buffer.remaining();
		if(Buffer.position()>0&&Buffer.hasRemaining())
		{
			System.arraycopy(Buffer.array(), Buffer.position(), Buffer.array(), 0, length);
		} 
		
		Buffer.position(length);
		Buffer.limit(Buffer.capacity());
								
		final SSLEngineResult result=	engine.wrap(sourceBuffer,Buffer);
		
		switch(result.getStatus())
		{
			case OK:
			{
				Buffer.flip();
				return;
			}
			
			default:{ Buffer.flip(); return;}
			
		}
	}

}
