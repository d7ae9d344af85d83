/*
 * Sends a mail through the server or cancels one in progress. Each send is keyed by the hex form
 * of a fresh random key, which is also carried in request header 7. Its TiSendMailWorker stays in
 * the static _map under that key until a final response or a timeout removes it. A broadcast that
 * itself carries header 7 is treated as a cancel for that key and is answered with OK at once.
 * Final responses mark the worker as sent or failed and are relayed to the broadcast that started
 * the send.
 */
package com.brilerix.im.processor;

import com.brilerix.im.model.TiSendMailDataModel;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.network.TiSendMailWorker;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.models.TiMailInfo;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.controls.Item_Top_Toast;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TiProcessSendMail implements TiBroadcastProcessEvent,
		TiEventTransaction {

	/**
	 * The constructor is private, so this field is the only instance. _map is static as well and
	 * is shared by all calls.
	 */
	public static TiProcessSendMail _instance = new TiProcessSendMail();

	// 记录当前正在发送的邮件
	public static HashMap<String, TiSendMailWorker> _map = new HashMap<String, TiSendMailWorker>();

	private TiProcessSendMail() {

	}

	@Override
	public void process(TiBroadcast trans) {
		if (!TiMessenger.isLogin()) {
			trans.sendResponse((byte) -4);
			return;
		}
		// The presence of header 7 selects cancel over send. OK is returned even when no worker is
		// registered under the key.
		if (trans.getRequest().getHeader((byte) 7) != null) {
			String key = trans.getRequest().getHeader((byte) 7)
					.getString();
			TiSendMailWorker t = _map.get(key);
			if (t != null) {
				t.cancelSendMail(key);
			}
			trans.sendResponse(trans.buildResponse(TiResponseCode.OK));
		} else {

			TiRequest tran_request = new TiRequest(
					TiRequestMethod.Mail);
			tran_request.setEvent(16);
			// 填随机串
			byte[] random = TiHelperDigest.getRandomKey();
			// responseReceived and timeOut read this key back from the request's header 7 to find
			// the worker in _map.
			tran_request.addHeader((byte) 7, random); // random
			tran_request.addHeader(trans.getRequest().getHeader(
					(byte) 13));
			tran_request
					.addHeaders(trans.getRequest().getHeaders(
							(byte) 10));
			// 解析Broadcast里的参数
			TiMailInfo m = TiObjectConverter.getObject(TiMailInfo.class, trans
					.getRequest().getHeader((byte) 9).getValue());
			// 解析Broadcast里的重复参数
			LinkedList<TiSendMailDataModel> list = new LinkedList<TiSendMailDataModel>();
			// Each non-null header 12 is decoded into one mail part, and the parts keep their
			// header order.
			List<TiHeader> list_repeate = trans.getRequest().getHeaders(
					(byte) 12);
			if (list_repeate != null && list_repeate.size() > 0) {
				for (TiHeader h : list_repeate) {
					if (h != null) {
						TiSendMailDataModel data = TiObjectConverter
								.getObject(TiSendMailDataModel.class,
										h.getValue());
						list.add(data);
					}
				}
			}
			// Header 11 is optional. When it is absent, id stays null and is passed to the worker
			// as null.
			Long id = null;
			if (trans.getRequest().getHeader((byte) 11) != null) {
				id = trans.getRequest().getHeader((byte) 11)
						.getLong();
			}
			
			TiSendMailWorker t = new TiSendMailWorker(m, list, id);
			// The worker is registered and marked SENDING before the request goes out, under the
			// same hex key the response handlers later compute.
			_map.put(TiHelperHex.getHexString(random), t);
			t.updateMailState(Item_Top_Toast.SENDING, TiHelperHex.getHexString(random));
			
			TiTransaction t_sendMail = TiMessenger.getConnection()
					.createTransaction(tran_request);
			t_sendMail.setEvent(this);
			t_sendMail.setStateObject(trans);
			t_sendMail.sendRequest();
		}
	}

	@Override
	public void responseReceived(TiTransaction trans, TiResponse response) {
		TiBroadcast broadcast = (TiBroadcast) trans.getStateObject();

		// Pending responses are ignored. Only a final code finishes the send, answers the
		// broadcast and clears the map entry.
		if (response.getResponseCode() != TiResponseCode.Pending) {
			byte[] random = trans.getRequest()
					.getHeader((byte) 7).getValue();
			TiResponse tran_response = broadcast.buildResponse(response
					.getResponseCode());
			TiSendMailWorker m = _map.get(TiHelperHex.getHexString(random));	
			
			// On OK, headers 7 and 8 are relayed, and the worker is marked sent and stored through
			// insertDb with header 7's long value. Any other final code marks the worker as
			// failed.
			if (response.getResponseCode() == TiResponseCode.OK) {
				TiHeader h = response.getHeader((byte) 7);
				tran_response.addHeader(h);
				tran_response.addHeader(response
						.getHeader((byte) 8));
				if (m != null){
					m.updateMailState(Item_Top_Toast.SENT_SUCCESSFULLY, TiHelperHex.getHexString(random));
					m.insertDb(h.getLong());
				}
			}
			else if (m != null) {
				m.sendFailed(TiHelperHex.getHexString(random));
			}						
			broadcast.sendResponse(tran_response);
			// After removal, a later cancel with this key finds no worker and simply answers OK.
			_map.remove(TiHelperHex.getHexString(random));
		}
	}

	@Override
	public void timeOut(TiTransaction trans) {
		// A timeout marks the worker as failed and drops its entry, but nothing is sent to the
		// broadcast.
		byte[] random = trans.getRequest()
				.getHeader((byte) 7).getValue();
		TiSendMailWorker m = _map.get(TiHelperHex.getHexString(random));
		if (m != null)
			m.sendFailed(TiHelperHex.getHexString(random));
		_map.remove(TiHelperHex.getHexString(random));
	}

}
