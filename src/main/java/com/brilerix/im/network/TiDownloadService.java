/*
 * Asks another process to download or cancel a cloud file by sending service requests through
 * TiBroadcast. Every reply goes to the callback, and a timeout gives it null. The first
 * constructor serves download, which sends the path, the given key and the serialized file info.
 * The second constructor serves cancel, which sends only the stored key.
 */
package com.brilerix.im.network;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiDownloadService implements TiBroadcastEvent {
    private TiCloudFileExtraInfo _info;
    private String _path;
    private byte[] _randomKey;
    private TiCallback<TiResponse> _callback;

    public TiDownloadService(TiCloudFileExtraInfo info, String path, TiCallback<TiResponse> callback) {
        _info = info;
        _path = path;
        _callback = callback;
    }

    public TiDownloadService(byte[] randomKey, TiCallback<TiResponse> callback) {
        _randomKey = randomKey;
        _callback = callback;
    }

    public void download(byte[] randomKey) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_DOWNLOAD_CLOUD_FILE);
        request.addHeader((byte) 1, _path);
        request.addHeader((byte) 7, randomKey);
        request.addHeader((byte) 10, TiObjectConverter.getBytes(_info));
        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(this);
        broadcast.sendRequest();
    }

    @Override
    public void responseReceived(TiBroadcast broadcast, TiResponse response) {
        // Replies are not checked here; each one reaches the callback as it arrives.
        _callback.process(response);
    }

    @Override
    public void timeOut(TiBroadcast broadcast) {
        _callback.process(null);
    }

    /**
     * Sends the key stored by the second constructor, not the one passed to download.
     */
    public void cancel() {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_CANCEL_DOWNLOAD_CLOUD_FILE);
        request.addHeader((byte) 7, _randomKey);
        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(this);
        broadcast.sendRequest();
    }
}
