/*
 * Downloads a cloud file to a local path in chunks, resuming from the bytes already on disk.
 * process opens the target file, records or updates the transfer in TiCloudFileDb, registers a
 * DownloadWorker in _map under the hex of randomKey, and sends the request. Each Pending reply
 * then appends one chunk through that worker. The final reply closes the file, removes the worker
 * and answers the broadcast. _map is shared with TiProcessDeleteTransmissionModel, which cancels a
 * download by setting the worker's state to 2.
 */
package com.brilerix.im.processor;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiCloudFileDb;
import com.brilerix.im.network.DownloadWorker;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class TiProcessDownloadCloudFile implements TiBroadcastProcessEvent, TiEventTransaction {
    public static  TiProcessDownloadCloudFile _instance = new TiProcessDownloadCloudFile();
    private TiProcessDownloadCloudFile() {	}
    public static final HashMap<String, DownloadWorker> _map = new HashMap<String, DownloadWorker>();//为了命令的取消..

    @Override
    public void process(TiBroadcast broadcast) {
        if (TiMessenger.isLogin() == false) {
            broadcast.sendResponse((byte) -4);
            return;
        }
        String filePath = broadcast.getRequest().getHeader((byte) 1).getString();
        TiRequest request = new TiRequest(TiRequestMethod.Data);
        request.setEvent(2);
        request.addHeader(broadcast.getRequest().getHeader((byte) 13));
        request.addHeader(broadcast.getRequest().getHeader((byte) 7));
        TiCloudFileExtraInfo fInfo = TiObjectConverter.getObject(TiCloudFileExtraInfo.class,
        		broadcast.getRequest().getHeader((byte) 10).getValue());
        request.addHeader((byte) 10, fInfo.model);
        RandomAccessFile raf = null;
		try {
			// Mode rwd creates a missing file and writes content updates straight to the device.
			// The current length is the resume offset: 4096 bytes already stored are sent as 4096
			// in header 9.
			raf = new RandomAccessFile(new File(filePath), "rwd");
			fInfo.processSize = raf.length();
		} catch (Exception e) {
			e.printStackTrace();
			BrilerixApplication.getInstance().shortToast("文件异常");
			return;
		}
	    request.addHeader((byte) 9, fInfo.processSize);
        fInfo.type = 0;
        // When the extra info has no key, the bytes of header 7 are used, so the map key matches
        // what responseReceived reads later.
        if(fInfo.randomKey == null){
    		fInfo.randomKey = broadcast.getRequest().getHeader((byte) 7).getValue();
        }
		// A non-empty file means a resumed transfer, so its existing row is updated. An empty file
		// gets a new row, and the worker keeps that row's id.
		if(fInfo.processSize > 0){
        	TiCloudFileDb.update(fInfo.dbId, fInfo , 0);
        	//试着继续下载文件
        }else{
            fInfo.dbId = TiCloudFileDb.insert(fInfo, 0);
        }
        DownloadWorker worker = new DownloadWorker(raf, fInfo.dbId, fInfo.processSize, fInfo);
        // The worker is registered before the request goes out, so the first chunk can find it.
        _map.put(TiHelperHex.getHexString(fInfo.randomKey), worker);
        
        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request);
        transaction.setEvent(this);
        transaction.setStateObject(broadcast);
        transaction.sendRequest();
    }


    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        TiBroadcast broadcast = (TiBroadcast) transaction.getStateObject();
        TiResponse res =broadcast.buildResponse(response.getResponseCode());
        try {
        	//通过命令,写入百分比,错误处理,文件关闭等...
        	byte[] randomKey = broadcast.getRequest().getHeader((byte) 7).getValue();
        	DownloadWorker worker =  TiProcessDownloadCloudFile._map.get(TiHelperHex.getHexString(randomKey));
        	if(response.getResponseCode() == TiResponseCode.Pending){
        		// Chunks are written only while the worker is in state 1; a missing or cancelled
        		// worker drops them.
        		if(worker != null && worker._info.state == 1){
        			byte[] body = response.getBody().getValue();
        			/*如果是续传跳到末尾开始(除第一次传,processSize都大于0)*/
        			if(worker._processSize > 0){
        				worker._file.seek(worker._file.length());
        			}
        			worker._file.write(body,0, body.length);
        			worker._processSize += body.length;
	                worker._info.processSize = worker._processSize;
	                
	                worker.updateAndNotifyState(1);
        		}
        	}else if(response.getResponseCode() == -14){//取消下载,下载文件将停止继续下载.
        		worker.updateAndNotifyState(2);
        	}else{//结束了,无论成功失败,都将发送消息.
        		if(response.getResponseCode() != TiResponseCode.OK && worker != null){
	                worker.updateAndNotifyState(3);
        		}
    	        if(worker != null && worker._file != null){
    	    		worker._file.close();
    	    	}
                _map.remove(TiHelperHex.getHexString(randomKey));
	          	broadcast.sendResponse(res); //发送结果到界面.
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	if(response.getResponseCode() == TiResponseCode.Pending){
        		releaseWorker(broadcast.getRequest().getHeader((byte) 7).getValue());
        	}
        }
    }

    /**
     * Removes the worker first so no later chunk reaches it, then sets state 3 and closes the
     * file. Each step has its own catch, so a failed notify still closes the file.
     */
    private void releaseWorker(byte[] randomKey) {
        DownloadWorker worker = _map.remove(TiHelperHex.getHexString(randomKey));
        if (worker == null) return;
        try {
            worker.updateAndNotifyState(3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (worker._file != null) worker._file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void timeOut(TiTransaction transaction) {
		// On timeout, the worker for this broadcast's key is released the same way as after a
		// failed chunk.
		TiBroadcast broadcast =(TiBroadcast) transaction.getStateObject();
    	byte[] randomKey = broadcast.getRequest().getHeader((byte) 7).getValue();
        releaseWorker(randomKey);
	}
}
