/*
 * Downloads one mail from the server as a stream of parts, saves each part as a local file, and
 * then reports the collected parts. process resets the part list and sends the Mail request. Each
 * Pending reply either forwards header 10 to the caller, or opens a new part file when header 11
 * is present, and then appends its body to the current file. The final reply stores the list
 * through TiMailListDb and answers with it, or deletes the saved files on failure. The four fields
 * carry one download's state between replies.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.model.TiMailData;
import com.brilerix.im.model.TiSendMailDataModel;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.Consts;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class TiProcessDownloadMail implements TiBroadcastProcessEvent, TiEventTransaction {

	/**
	 * Saved parts in order, each holding its type, file path and charset or content id.
	 */
	private ArrayList<TiSendMailDataModel> _models;
	/**
	 * Count of text and html parts so far, used for their three-digit file numbers.
	 */
	private int _name;
	/**
	 * Set once the first html part has taken the name 001.html.
	 */
	private boolean _isFirstTxt;
	 private RandomAccessFile _file;
	@Override
	public void process(TiBroadcast broadcast) {
        if (TiMessenger.isLogin() == false) {
            broadcast.sendResponse((byte) -4);
            return;
        }
        _models = new ArrayList<TiSendMailDataModel>();
        TiRequest request = new TiRequest(TiRequestMethod.Mail);
        request.setEvent(17);
        request.addHeader(broadcast.getRequest().getHeader((byte) 7));
        request.addHeader(broadcast.getRequest().getHeader((byte) 9));
        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request);
        transaction.setEvent(this);
        transaction.setStateObject(broadcast);
        transaction.sendRequest();
	}

	@Override
	public void responseReceived(TiTransaction transaction, TiResponse response) {
        TiBroadcast broadcast = (TiBroadcast) transaction.getStateObject();
        long userId = broadcast.getRequest().getHeader((byte) 13).getLong();
        TiResponse res = null;
        try {
        	res= broadcast.buildResponse(response.getResponseCode());
	        if(response.getResponseCode() == TiResponseCode.Pending){
	        	// Replies that carry header 10 hold no part data and go straight to the caller.
	        	if(response.getHeader((byte) 10) != null){
	        		res.addHeader(response.getHeader((byte) 10));
		          	broadcast.sendResponse(res);
	        	}else{

	        		if(response.getHeader((byte) 11) != null){
	        			String fileName = Consts.getUserMailFilePath(userId);
	        			int type = response.getHeader((byte) 11).getInt();
	        			// Text parts are numbered by counter. For a txt part followed by an html
	        			// part, the txt becomes 001.txt at index 0. The html, as the first html,
	        			// becomes 001.html and is put ahead of it, giving [001.html, 001.txt].
	        			if(type == 0 || type == 1){
	        				String charset = null;
	        				if(response.getHeader((byte) 13)!= null){
	        					charset  = response.getHeader((byte) 13).getString();
	        				}
	        				_name ++;
	        				if(type == 1 && !_isFirstTxt){
		        				_isFirstTxt = true;
		        				fileName = fileName+ "001" + ".html";
			    				TiSendMailDataModel model = new TiSendMailDataModel();
			    				model.type= type;
			    				model.data = fileName;
			    				model.charset = charset;
		    		    		_models.add(0, model);
	        				}else{
		        				DecimalFormat df = new DecimalFormat("000");
		        				String s = df.format(_name);
		        				fileName = fileName+ s + (type == 0 ? ".txt" : ".html");
		        				TiSendMailDataModel model = new TiSendMailDataModel();
		        				model.type = type;
		        				model.data = fileName;
		        				model.charset = charset;
		        				if(_name == 1){
		    		    		_models.add(0, model);
		        				}else{
				    		    	_models.add(model);
		        				}
	        				}
	        			}else if( response.getHeader((byte) 7) != null){
	        				if(type == 4){
	        					fileName = resolveInFolder(Consts.getUserMailAttachmentPath(userId),
	        							response.getHeader((byte) 7).getString());
	        				}else{
	        					fileName = resolveInFolder(Consts.getUserMailFilePath(userId),
	        							response.getHeader((byte) 7).getString());
	        				}
			    			TiSendMailDataModel model = new TiSendMailDataModel();
			    			model.type = type;
	        				if(type == 2){
	        					model.contentId = response.getHeader((byte) 9,"");
	        				}
			    			model.data = fileName;
			    			_models.add(model);
	        			}
	        			closeFile();
	        			_file = new RandomAccessFile(new File(fileName), "rwd");
	        		}
					// A reply without header 11 continues the current part, so its body is
					// appended at the end of the open file.
					byte[] body = response.getBody().getValue();
					_file.seek(_file.length());
					_file.write(body,0, body.length);
	        	}
	        }else{
	        	// On OK the part list is serialized into header 9 and the download state is set to
	        	// 1. Any other final code, or a null list, deletes the saved files.
	        	if(response.getResponseCode() == TiResponseCode.OK && _models != null){
		        	TiMailData data = new TiMailData();
		        	data.models = _models;
		        	res.addHeader((byte) 9, TiObjectConverter.getBytes(data));
		        	TiMailListDb.updateDownloadState(userId, 1, _models);
	        	}else{//失败了
		        	downloadFailed(userId);
	        	}
	          	broadcast.sendResponse(res);
		      	if(_file != null){
		    		_file.close();
		    	}
		      	_name = 0;
		      	_isFirstTxt = false;
	        }
        } catch (Exception e) {
        	closeFile();
        	_name = 0;
        	_isFirstTxt = false;
        	// The download has failed: the parts still streaming find no list and are dropped, and
        	// the server's closing answer cannot mark the mail downloaded.
        	_models = null;
        	downloadFailed(userId);
        	broadcast.sendResponse(TiResponseCode.Error);
        	e.printStackTrace();
        }
	}

    /**
     * Joins folder and name, and rejects a name whose canonical path leaves the folder. For folder
     * /m and name ../x the path resolves to /x, which is not under /m/, so an IOException is
     * raised and the catch in responseReceived handles it. The trailing separator stops /m2 from
     * passing as inside /m.
     */
    private static String resolveInFolder(String folder, String name) throws IOException {
    	String path = folder + name;
    	String base = new File(folder).getCanonicalPath();
    	if(!base.endsWith(File.separator)){
    		base = base + File.separator;
    	}
    	if(!new File(path).getCanonicalPath().startsWith(base)){
    		throw new IOException("invalid file name: " + name);
    	}
    	return path;
    }

    private void closeFile(){
    	if(_file != null){
    		try{
    			_file.close();
    		}catch(IOException e){
    			e.printStackTrace();
    		}
    		_file = null;
    	}
    }

    //删除信息文件和文本资料
    private void downloadFailed(Long userId){
    	// Deletes every file directly inside both folders for this userId, not only the files of
    	// this download.
    	File[] dataTxt = new File(Consts.getUserMailAttachmentPath(userId)).listFiles();
    	for(File f: dataTxt){
    		f.delete();
    	}
    	dataTxt = new File(Consts.getUserMailFilePath(userId)).listFiles();
    	for(File f: dataTxt){
    		f.delete();
    	}
    }
    
	@Override
	public void timeOut(TiTransaction transaction) {
		// A timeout releases the open file and deletes the saved files, as a failed final reply
		// does.
		closeFile();
		_name = 0;
		long userId = ((TiBroadcast)transaction.getStateObject()).getRequest().getHeader((byte) 13).getLong();
        downloadFailed(userId);
	}

}
