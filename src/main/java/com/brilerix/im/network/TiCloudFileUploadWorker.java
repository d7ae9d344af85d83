/*
 * Streams one local file to a server transaction in 16 KB chunks and keeps its upload state in
 * step in the database and in other processes. sendFile reads a chunk, sends it as a Pending reply
 * and schedules itself to run again once that reply has gone out. Chunks thus go one at a time
 * until the end of the file brings a final OK. cancelUpload stops the chain through a flag that
 * sendFile checks first.
 */
package com.brilerix.im.network;

import com.brilerix.im.db.TiCloudFileDb;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TiCloudFileUploadWorker {
    public RandomAccessFile _file;
    public TiCloudFileExtraInfo info;
    private boolean _isCancelled;
    private TiTransaction _trans;
    public byte[] _thumb;
    private byte[] bytes = new byte[0x4000];

    public TiCloudFileUploadWorker(TiCloudFileExtraInfo info) {
        this.info = info;
        _thumb = info.thumb;
        try {
            // A missing file leaves _file null, and sendFile then answers with code -5 instead of
            // data.
            _file = new RandomAccessFile(info.localPath, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void cancelUpload(int state) {
        _isCancelled = true;
        if(_trans != null) {
            _trans.sendResponse((byte) -14);
        }
        closeFile();
        updateAndNotifyUploadStatus(state);
    }

    private void closeFile() {
        if (_file == null) {
            return;
        }
        try {
            _file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendFile(final TiTransaction trans) {
        // The transaction is stored before any check, so cancelUpload can answer on it.
        _trans = trans;
        if(_isCancelled) {
            return;
        }
        if(trans.getConnection().isConnected() == false) {
            closeFile();
            updateAndNotifyUploadStatus(4);
            return;
        }
        if(_file == null) {
            trans.sendResponse((byte) -5);
            return;
        }
        int size = -1;
        try {
            size = _file.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            size = -2;
        }
        if(size > 0) {
            TiResponse response = trans.buildResponse(TiResponseCode.Pending);
            // A short read shrinks the buffer to the bytes read, so the body carries no stale
            // tail; e.g. a 40000-byte file goes out as 16384, 16384 and 7232 bytes.
            if (size < bytes.length) {
                byte[] tmp = new byte[size];
                System.arraycopy(bytes, 0, tmp, 0, tmp.length);
                bytes = tmp;
            }
            response.setBody(bytes);
            // Send the next chunk once this one has gone out
            trans.sendResponse(response, new Runnable() {
                @Override
                public void run() {
                    sendFile(trans);
                }
            });
            // Progress counts the bytes handed to the transaction, and every chunk sets state 1
            // and broadcasts.
            this.info.processSize += size;
            updateAndNotifyUploadStatus(1);
        } else if(size == -1) {
            TiResponse response = trans.buildResponse(TiResponseCode.OK);
            // A thumbnail rides on the final OK only when it has 1 to 31999 bytes.
            if (_thumb != null && _thumb.length > 0 && _thumb.length < 32000) {
                response.setBody(_thumb);
            }
            trans.sendResponse(response);
            try {
                _file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // A read error, size -2, closes the file and answers with code -5.
            closeFile();
            trans.sendResponse((byte) -5);
        }
    }

    public void updateAndNotifyUploadStatus(int status) {
        info.state = status;
        TiCloudFileDb.update(info.dbId, info, 1);

        TiMessage msg = new TiMessage((byte) 1);
        msg.addHeader((byte) 10, TiObjectConverter.getBytes(info));
        TiBroadcast.sendRemoteBroadcast(65, msg);
    }

    /**
     * Marks the whole file as done by setting progress to the file length, leaving the state as it
     * is.
     */
    public void updateAndNotifyUploadStatus() {
        try {
            info.processSize = _file.length();
        } catch (IOException e) {
            e.printStackTrace();
        }
        TiCloudFileDb.update(info.dbId, info, 1);

        TiMessage msg = new TiMessage((byte) 1);
        msg.addHeader((byte) 10, TiObjectConverter.getBytes(info));
        TiBroadcast.sendRemoteBroadcast(65, msg);
    }
}
