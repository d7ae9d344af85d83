/*
 * Listens for contact-sync broadcasts but does no work: every method body is empty except timeOut,
 * which only calls the empty finish.
 */
package com.brilerix.im.network;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

public class UploadSyncContacts implements TiBroadcastEvent {

    private void finish() {
    }

    /**
     * Public entry point; calling it has no effect.
     */
    public void sync() {
    }

    private void syncContact() {
    }

    private void sendRequest(TiRequest headFlow) {
    }

    @Override
    public void responseReceived(TiBroadcast broadcast, TiResponse response) {
    }

    @Override
    public void timeOut(TiBroadcast broadcast) {
        finish();
    }
}
