/*
 * Removes the cloud transfer entries listed in the request's header-10 values. It stops any
 * transfer still running, deletes the local copy for downloads, and drops each entry's database
 * row. Each value is read as a TiCloudFileExtraInfo. Type 0 entries are handled as downloads
 * through TiProcessDownloadCloudFile._map, and other types through TiCloudFileUploadManager._map,
 * both keyed by the hex string of randomKey. The broadcast is answered OK after all entries are
 * handled, and also when none were given.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiCloudFileDb;
import com.brilerix.im.network.DownloadWorker;
import com.brilerix.im.network.TiCloudFileUploadWorker;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.Consts;

import java.io.File;
import java.util.List;

public class TiProcessDeleteTransmissionModel implements TiBroadcastProcessEvent{

	/**
	 * Callback for the cancel requests sent by cancelDownload; their replies and timeouts are
	 * ignored.
	 */
	private TiEventTransaction downloadEvent = new TiEventTransaction() {
		@Override
		public void responseReceived(TiTransaction transaction, TiResponse response) {
			
		}

		@Override
		public void timeOut(TiTransaction transaction) {
			
		}
	};
	
	@Override
	public void process(TiBroadcast broadcast) {
		
		List<TiHeader> headers = broadcast.getRequest().getHeaders((byte) 10);
		if(headers != null){
			for(TiHeader header : headers){
				TiCloudFileExtraInfo extraInfo = TiObjectConverter.getObject(TiCloudFileExtraInfo.class,header.getValue());
				
				if(extraInfo.type == 0){
					// When modelType is true, the model is read as a TiCloudDirectoryInfo, and the
					// named directory under the cloud drive path is removed together with its
					// contents.
					if(extraInfo.modelType){
						deleteLocalFile(Consts.getUserCloudDriveImagePath() +TiObjectConverter.getObject(TiCloudDirectoryInfo.class, extraInfo.model).getName());
					}else{
						// A state-1 entry gets a server cancel, and its worker is set to state 2,
						// so TiProcessDownloadCloudFile.responseReceived stops writing further
						// chunks for it.
						if(extraInfo.state == 1){
							cancelDownload(TiHelperHex.getHexString(extraInfo.randomKey));
							DownloadWorker worker = TiProcessDownloadCloudFile._map.get(TiHelperHex.getHexString(extraInfo.randomKey));
							if(worker != null){
								worker._info.state = 2;
							}
						}
						File file = new File(Consts.getUserCloudDriveImagePath() +TiObjectConverter.getObject(TiCloudFileInfo.class, extraInfo.model).getName());
						file.delete();
					}
				}else{
					if(extraInfo.state == 1){
						TiCloudFileUploadWorker worker = TiCloudFileUploadManager._map.get(TiHelperHex.getHexString(extraInfo.randomKey));
						if(worker!=null){
							worker.info.state = 2;
							worker.cancelUpload(2);
						}
					}
				}
				// The row is dropped for every entry, whatever its type or state.
				TiCloudFileDb.deleteDirecotry(extraInfo);
			}
		}
		broadcast.sendResponse(TiResponseCode.OK);
	}
	
	/**
	 * Works depth first: files and subfolders are removed before the folder itself, because
	 * File.delete only removes an empty folder.
	 */
	private void deleteLocalFile(String name){
		if(name != null){
			File file = new File(name);
			if(file.listFiles() != null && file.listFiles().length>0){
				for(File f : file.listFiles()){
					if(f.isDirectory()){
						deleteLocalFile(f.getAbsolutePath());
					}else{
						f.delete();
					}
				}
			}
			file.delete();
		}
	}
	
	private void cancelUpload(){
		
	}
	
	private void cancelDownload(String key){
		
		TiRequest request = new TiRequest(TiRequestMethod.Data);
		request.setEvent(3);
		// The key is the hex form of randomKey, the same string the download map uses.
		request.addHeader((byte) 7, key);
        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request);
        transaction.setEvent(downloadEvent);
        transaction.sendRequest();
	}
}
