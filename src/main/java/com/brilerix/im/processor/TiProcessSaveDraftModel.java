/*
 * Saves a mail draft sent in a broadcast. The mail record is decoded from header 10 and its parts
 * from every header 9, then the record is inserted into the mail list table. Using the new row id,
 * the parts are written or copied into folders keyed by that id. Parts of type 0 and 1 only become
 * files, while every other part is also kept in the record's models before the insert. A response
 * of OK is sent only when the insert returns an id other than -1.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.model.TiMailData;
import com.brilerix.im.model.TiSendMailDataModel;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class TiProcessSaveDraftModel implements
		TiBroadcastProcessEvent {

	public void process(TiBroadcast trans) {
		TiMailData mailData = TiObjectConverter.getObject(TiMailData.class,
				trans.getRequest().getHeader((byte) 10)
						.getValue());
		List<TiHeader> list = trans.getRequest().getHeaders(
				(byte) 9);
		// models is replaced by a fresh list, so only the non-text parts decoded below end up in
		// the stored record.
		mailData.models = new ArrayList<TiSendMailDataModel>();
		// m_list keeps every decoded part, types 0 and 1 included, because copyFileToLocal needs
		// all of them after the insert.
		ArrayList<TiSendMailDataModel> m_list = new ArrayList<TiSendMailDataModel>();
		if (list != null && list.size() > 0) {
			for (TiHeader h : list) {
				TiSendMailDataModel m = TiObjectConverter.getObject(
						TiSendMailDataModel.class, h.getValue());
				m_list.add(m);
				// Types 0 and 1 are kept out of models and only written to files. For example,
				// parts of types 0, 1 and 4 give models holding just the type-4 part, while m_list
				// holds all three.
				if (m.type.intValue() == 1 || m.type.intValue() == 0)
					continue;;
				mailData.models.add(m);
			}
		}
		// The target folders are built from this id, so the insert must run before any file is
		// written or copied.
		long id = TiMailListDb.insert(mailData);
		// When the insert returns -1, nothing is copied and no response is sent.
		if (id != -1) {
			if (m_list.size()>0) {
			 	copyFileToLocal(m_list,id);
			}
			trans.sendResponse(TiResponseCode.OK);
		}

	}

	/**
	 * Type 0 text goes to 001.txt and type 1 text to 001.html, both under getUserMailFilePath(id),
	 * and each is skipped when data is null or empty. For any other type, data is treated as a
	 * source file path and the file is copied.
	 */
	private void copyFileToLocal(ArrayList<TiSendMailDataModel> list, long id) {
		for (TiSendMailDataModel m : list) {
			if (m.type.intValue() == 0) {
				String path;
				if (m.data!=null && !m.data.equals("")) {
					path = Consts.getUserMailFilePath(id) + "001.txt";
					FileUtils.writeToFile(m.data, path);
				}
			} else if (m.type.intValue() == 1) {
				String path;
				if (m.data!=null && !m.data.equals("")) {
					path = Consts.getUserMailFilePath(id) + "001.html";
					FileUtils.writeToFile(m.data, path);
				}
			}else {
				String path;
				// Type 4 goes to the attachment folder and other types go to the mail file folder.
				// The file name is the text after the last slash, so "/a/b/c.png" gives "c.png".
				// With no slash, lastIndexOf returns -1 and the whole string is used.
				if(m.type.intValue() == 4) // attachment
					path = Consts.getUserMailAttachmentPath(Long.valueOf(id)) + m.data.substring(m.data.lastIndexOf("/") + 1);
				else
					path = Consts.getUserMailFilePath(Long.valueOf(id))+ m.data.substring(m.data.lastIndexOf("/") + 1);
				FileUtils.copyFile(m.data, path);
			}
		}
	}

}
