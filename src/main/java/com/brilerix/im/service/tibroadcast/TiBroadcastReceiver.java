/*
 * Decodes broadcasts sent by TiBroadcast. A positive EVENT extra marks a numbered event: the
 * optional payload is parsed and handed to that event's listeners. Otherwise the payload must be a
 * parsed request or response. Requests become a new broadcast passed to the transaction-created
 * handler, and responses are matched by CSEQ to the pending broadcast.
 */
package com.brilerix.im.service.tibroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

public class TiBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG  = TiBroadcastReceiver.class.getSimpleName();
				
	private final String _local;
	public TiBroadcastReceiver(String local) {
		_local = local;
		Log.d("Receiver", "TiBroadcastReceiver :" + local);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle _bundle = intent.getExtras();
		// Requests and responses carry no EVENT extra, so they read the -1 default and skip this
		// branch.
		int event = _bundle.getInt(TiBroadcast.EVENT, -1);
		if (event > 0) {
			byte[] data = _bundle.getByteArray(TiBroadcast.DATA);
			if  (data == null) {
				TiBroadcast.rpcReceived(event, null);
				return;
			}
			
			TiMessage msg = TiMessageParser.parse(data);
			Log.d(TAG, "Receive RPC BroadCast " + _local + " Message:\r\n" + msg);
			TiBroadcast.rpcReceived(event, msg);
			return;
		}
		
		int _cseq = _bundle.getInt(TiBroadcast.CSEQ, -1);				
		
		byte[] data = _bundle.getByteArray(TiBroadcast.DATA);
		if (data == null) {
			return;
		}
		
		TiMessage msg = TiMessageParser.parse(data);
		if (msg.isRequest()) {
			Log.d(TAG, "Receive Broadcast Request " + _local + " CSEQ: " + _cseq + " Request:\r\n" + msg);
			TiBroadcast trans = new TiBroadcast((TiRequest)msg);
			TiBroadcast.transactionCreated(trans);
		} else {
			// -1 means the sender set no CSEQ; such a response is only logged and reaches no
			// broadcast.
			if (_cseq == -1) {
				Log.d(TAG, "OOB Broadcast Response " + _local + " CSEQ: " + _cseq + " Response:\r\n" + msg);
			} else {
				Log.d(TAG, "Receive Broadcast Response " + _local + " CSEQ: " + _cseq + " Response:\r\n" + msg);
				TiBroadcast trans = TiBroadcast.get(_cseq);
				// Null when nothing is registered under that sequence, e.g. after a non-Pending
				// response has already removed it.
				if (trans != null) {
					trans.receiveResponse((TiResponse)msg);
				}
			}
		}
	}
	
}
