/*
 * Acts locally on one stored mail, chosen by the action in header 11 and the id in header 9, and
 * answers OK without contacting the server.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.utils.Consts;

import java.io.File;

public class TiProcessDeleteMailModel implements TiBroadcastProcessEvent {

	@Override
	public void process(TiBroadcast broadcast) {
		int type = broadcast.getRequest().getHeader((byte) 11).getInt();
		Long id = broadcast.getRequest().getHeader((byte) 9).getLong();
		// Action 0 moves the mail to trash, 1 removes its local files and then its row, and 2
		// restores it using the int in header 7. Any other value changes nothing but still answers
		// OK.
		if(type == 0){
			TiMailListDb.deleteMailToTrash(id);
		}else if(type == 1){
			deleteLocalFile(id);
			TiMailListDb.deleteMail(id);
		}else if(type == 2){
			TiMailListDb.restoreMail(id, broadcast.getRequest().getHeader((byte) 7).getInt());
		}
		broadcast.sendResponse(TiResponseCode.OK);
	}

	/**
	 * Empties the attachment folder but keeps it, then empties the mail file folder and removes
	 * it.
	 */
	private void deleteLocalFile(Long id){
		File sCapture = new File(Consts.getUserMailAttachmentPath(id));
		if(sCapture.exists()){
			for(File file : sCapture.listFiles()){
				file.delete();
			}
		}
		File file = new File(Consts.getUserMailFilePath(id));
		if(file.exists()){
			File files[] = file.listFiles();
			for(File f : files){
				if(f.exists()){
					f.delete();
				}
			}
			file.delete();
		}
	}
}
