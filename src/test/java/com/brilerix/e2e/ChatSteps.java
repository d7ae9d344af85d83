package com.brilerix.e2e;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.standin.Store.Entry;
import com.brilerix.standin.Store.Msg;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Steps of the chat jobs as a person takes them: the chat screen, message rows and their menus, and what the peer gets. */
class ChatSteps extends CloudScreens {
    ChatSteps(StandinApp app) {
        super(app);
    }

    /** From the main screen: the chat-list row of that name opens the conversation. */
    Activity openFromList(String name) {
        View list = driver.current.findViewById(R.id.frag_chatlist_rv);
        View[] row = new View[1];
        assertTrue("the chat list shows " + name, driver.waitFor(() -> {
            for (TextView v : views(list, TextView.class))
                if (v.getId() == R.id.item_chatlist_name_tv && v.getText().toString().equals(name)) row[0] = (View) v.getParent();
            return row[0] != null;
        }, 20000));
        while (!(row[0].getParent() instanceof RecyclerView)) row[0] = (View) row[0].getParent();
        row[0].performClick();
        Activity chat = driver.follow();
        assertEquals(ChatActivity.class, chat.getClass());
        return chat;
    }

    /** Types into the input bar and presses send. */
    void say(String text) {
        app.type(R.id.inputbar_message_editor, text);
        driver.current.findViewById(R.id.inputbar_send_button).performClick();
        driver.pump();
    }

    /** The next message the peer is pushed (method 1 or 8) while the app runs. */
    TiRequest received(Peer peer, int method) {
        return received(peer, method, r -> true);
    }

    /** The next such message that matches; others pushed before it are passed over. */
    TiRequest received(Peer peer, int method, Predicate<TiRequest> match) {
        TiRequest[] r = new TiRequest[1];
        assertTrue("the peer gets a message", driver.waitFor(() -> (r[0] = peer.next(method, 1)) != null && match.test(r[0]), 30000));
        return r[0];
    }

    /** Long-presses the message showing the text, once it is no longer sending, and picks an item of its menu. */
    void menu(String text, String item) {
        assertTrue("'" + text + "' sent", driver.waitFor(() -> row(text).findViewById(R.id.holder_chat_message_self_state).getVisibility() != View.VISIBLE, 20000));
        menu(this.text(text), item);
    }

    void menu(View message, String item) {
        while (!message.hasOnLongClickListeners()) message = (View) message.getParent();
        assertTrue(message.performLongClick());
        driver.pump();
        ListView list = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                list.performItemClick(null, i, i);
                driver.pump();
                return;
            }
        throw new AssertionError("menu has " + item);
    }

    /** The shown TextView (not an input) with exactly that text, waiting for it. */
    TextView text(String text) {
        TextView[] found = new TextView[1];
        if (!driver.waitFor(() -> {
            for (TextView v : views(driver.current.getWindow().getDecorView(), TextView.class))
                if (v.isShown() && v.getText().toString().equals(text) && !(v instanceof android.widget.EditText)) return (found[0] = v) != null;
            return false;
        }, 20000)) throw new AssertionError("sees '" + text + "'\n" + driver.report());
        return found[0];
    }

    /** The list row showing the text. */
    @Override
    View row(String text) {
        View v = text(text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** Confirms the dialog on top (TiDialogConfirm). */
    void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_confirm_right_tv).performClick();
        driver.pump();
    }

    /** The stand-in's stored file of a file info header (H10) the app or a peer got. */
    Entry stored(TiHeader file) {
        TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class, file.getValue());
        synchronized (app.server) {
            Entry e = app.server.store.entries.get(info.id);
            assertTrue("server holds " + info.name, e != null && e.blob.isFile());
            return e;
        }
    }

    /** The stand-in's stored messages from one user, oldest first. */
    List<Msg> sent(long from) {
        List<Msg> list = new ArrayList<>();
        synchronized (app.server) {
            for (Msg m : app.server.store.messages.values())
                if (m.from == from) list.add(m);
        }
        list.sort((a, b) -> Long.compare(a.seq, b.seq));
        return list;
    }

    /** The body of an HTTP GET of what the app shows (file, thumbnail, emotion GIF); fails unless 200. */
    byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static String visible(Activity a) {
        return String.valueOf(AppDriver.visibleText(a));
    }
}
