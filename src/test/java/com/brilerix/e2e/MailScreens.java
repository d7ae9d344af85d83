package com.brilerix.e2e;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.models.TiMailAddress;
import com.brilerix.models.TiMailInfo;
import com.brilerix.standin.StandinServer;
import com.brilerix.standin.Store;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.EmailDraftsActivity;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;

/** What surrounds the mail screens in the tests: Bob mailing over the socket, the editor page, the choosers' answers. */
final class MailScreens {
    static final String ALICE = "alice@brilerix.example", BOB = "bob@brilerix.example", CAROL = "carol@brilerix.example";

    /**
     * Bob over the socket. He answers the server's mail pull (0x0A {H7 key, H9 size limit}) as the app's
     * TiSendMailWorker does: the mail info, then each part {H11 type, [H7 name]} in 16 KiB chunks, then -16.
     * parts: type, file name (null for text), content, and so on.
     */
    static Peer bob(StandinServer server, TiMailInfo info, Object... parts) throws Exception {
        return new Peer(server, "8613800000002", "bob123") {
            @Override
            public void transactionCreated(TiConnection connection, TiTransaction t) {
                if (t.getRequest().getMethod() != TiRequestMethod.Mail) {
                    super.transactionCreated(connection, t);
                    return;
                }
                TiResponse r = t.buildResponse(TiResponseCode.Pending);
                r.addHeader((byte) 10, TiObjectConverter.getBytes(info));
                t.sendResponse(r);
                for (int i = 0; i < parts.length; i += 3) {
                    byte[] b = (byte[]) parts[i + 2];
                    for (int at = 0; at == 0 || at < b.length; at += 16384) {
                        r = t.buildResponse(TiResponseCode.Pending);
                        if (at == 0) {
                            r.addHeader((byte) 11, (Integer) parts[i]);
                            if (parts[i + 1] != null)
                                r.addHeader((byte) 7, (String) parts[i + 1]);
                        }
                        r.setBody(Arrays.copyOfRange(b, at, Math.min(b.length, at + 16384)));
                        t.sendResponse(r);
                    }
                }
                t.sendResponse(TiResponseCode.OK);
            }
        };
    }

    /** A mail from Bob as the app's mail screen builds it, and the send request (0x0A event 16) for it. */
    static TiMailInfo mail(String subject, String body, String to, String cc) {
        TiMailInfo info = new TiMailInfo();
        info.fromMailAddress = new TiMailAddress("Bob Li", BOB);
        info.toMailAddresses = new ArrayList<>(Arrays.asList(new TiMailAddress(null, to)));
        if (cc != null)
            info.ccMailAddresses = new ArrayList<>(Arrays.asList(new TiMailAddress(null, cc)));
        info.subject = subject;
        info.bodyClip = body;
        info.postDateTime = System.currentTimeMillis();
        return info;
    }

    static TiRequest send(TiMailInfo info) {
        TiRequest r = new TiRequest(TiRequestMethod.Mail);
        r.setEvent(16);
        r.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        r.addHeader((byte) 13, info.fromMailAddress.mailAddress);
        for (TiMailAddress a : info.toMailAddresses)
            r.addHeader((byte) 10, a.mailAddress);
        if (info.ccMailAddresses != null)
            for (TiMailAddress a : info.ccMailAddresses)
                r.addHeader((byte) 10, a.mailAddress);
        return r;
    }

    /** The More tab's mail entry, which opens the inbox. */
    static Activity inbox(StandinApp app) {
        app.driver.current.findViewById(R.id.act_mainframe_tab_more_rl).performClick();
        app.driver.pump();
        return app.clickTo(R.id.frag_more_email_tv, EmailDraftsActivity.class);
    }

    /** The WebView has loaded the screen's page: its client hears so, as the WebView tells it. */
    static void loaded(WebView web) {
        ShadowWebView s = Shadows.shadowOf(web);
        s.getWebViewClient().onPageFinished(web, s.getLastLoadedUrl());
    }

    /**
     * The editor page (assets TiMailEditor/tieditor.html) for the screen's WebView. Robolectric's WebView runs no
     * JavaScript, so this plays the page: the action runs, and each script the screen then evaluates
     * (getHTML(), getText(), getAllImages(...)) is answered with what the page's function returns for the
     * given body, JSON-encoded as the WebView hands it to the callback.
     */
    static void page(WebView web, String html, String text, Runnable action) {
        ShadowWebView s = Shadows.shadowOf(web);
        ValueCallback<String> answered = s.getLastEvaluatedJavascriptCallback();
        action.run();
        for (ValueCallback<String> cb; (cb = s.getLastEvaluatedJavascriptCallback()) != null && cb != answered; ) {
            answered = cb;
            String js = s.getLastEvaluatedJavascript();
            cb.onReceiveValue(JSONObject.quote(js.startsWith("getHTML") ? html : js.startsWith("getText") ? text : ""));
        }
    }

    /** Clicks the view, then answers the screen it starts for a result as that chooser would. */
    static void choose(Activity screen, View view, String extra, ArrayList<String> values) {
        view.performClick();
        ShadowActivity s = Shadows.shadowOf(screen);
        Intent pick = s.getNextStartedActivityForResult().intent;
        s.getNextStartedActivity();
        s.receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(extra, values));
    }

    /** The file picked on the cloud drive screen opened for a mail: it hands it back as MyCloudDriveActivity does (local broadcast 66). */
    static void cloudPicked(Store.Entry file) {
        TiMessage picked = new TiMessage((byte) 1);
        picked.addHeader((byte) 9, TiObjectConverter.getBytes(Store.model(file)));
        TiBroadcast.sendLocalBroadcast(66, picked);
    }

    /** Types the name into the one-field dialog and taps its create button. */
    static void create(android.app.Dialog dialog, String name) {
        ((TextView) dialog.findViewById(R.id.dialog_et)).setText(name);
        dialog.findViewById(R.id.dialog_create_tv).performClick();
    }

    /** Clicks the view under root showing that text, or its nearest clickable parent (a drawer row, a list row). */
    static void clickText(View root, String text) {
        View v = find(root, text);
        if (v == null)
            throw new AssertionError("\"" + text + "\" not in " + AppDriver.visibleText(root));
        while (!v.isClickable() && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }
}
