/*
 * Holds the open file, record id and byte progress of one cloud-file download, and keeps the
 * download's state in step in the database and in other processes.
 */
package com.brilerix.im.network;

import com.brilerix.im.db.TiCloudFileDb;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.RandomAccessFile;

public class DownloadWorker {
    public RandomAccessFile _file;
    public long _id;
    public long _processSize;
    public TiCloudFileExtraInfo _info;

    public DownloadWorker(RandomAccessFile file, long id, long processSize, TiCloudFileExtraInfo info) {
        _file = file;
        _id = id;
        _processSize = processSize;
        _info = info;
        // A new worker always starts in state 1, whatever state the passed info had.
        _info.state = 1;
    }

    public void updateAndNotifyState(int state) {
        _info.state = state;
        TiMessage msg = new TiMessage((byte) 1);
        msg.addHeader((byte) 10, TiObjectConverter.getBytes(_info));
        TiCloudFileDb.update(_id, _info, 0);
        TiBroadcast.sendRemoteBroadcast(65, msg);
    }
}
