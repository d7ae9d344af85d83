package com.brilerix.e2e;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.standin.Store.GroupCard;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import org.robolectric.Shadows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Steps of the contact and group jobs: rows, pickers, results, and a second user's group requests. */
class ContactSteps {
    /** Clicks the nearest clickable view around the text shown on the screen. */
    static void clickText(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), text, false);
        assertNotNull("sees '" + text + "'", v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Clicks the list row showing the text (waiting for it, scrolling the lists down to it). */
    static void clickRow(CloudScreens s, String text) {
        View[] row = new View[1];
        assertTrue("a row shows '" + text + "'\n" + s.driver.report(), s.driver.waitFor(() -> {
            View decor = s.driver.current.getWindow().getDecorView();
            if ((row[0] = find(decor, text, true)) == null) scroll(decor);
            return row[0] != null;
        }, 20000));
        row[0].performClick();
        s.driver.pump();
    }

    private static void scroll(View view) {
        if (view instanceof RecyclerView) view.scrollBy(0, view.getHeight() / 2);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) scroll(((ViewGroup) view).getChildAt(i));
    }

    private static View find(View view, String text, boolean row) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            if (!row) return view;
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent())
                if (v.getParent() instanceof RecyclerView) return v;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, row);
                if (found != null) return found;
            }
        return null;
    }

    /** From the member picker the screen opens: the organisation, a department, a person, confirmed back to the screen. */
    static void pickFromOrganisation(CloudScreens s, Activity screen, String dept, String person) {
        Intent pick = s.driver.nextActivity(40);
        assertNotNull(pick);
        Activity choice = s.show(pick);
        choice.findViewById(R.id.act_multiple_organization_rl).performClick();
        Intent orgPick = s.driver.nextActivity(40);
        Activity org = s.show(orgPick);
        clickRow(s, s.app.server.store.company);
        clickRow(s, dept);
        clickRow(s, person);
        org.findViewById(R.id.act_organization_choice_confirm_tv).performClick();
        relay(choice, orgPick, org);
        relay(screen, pick, choice);
        s.back(screen);
    }

    /** The host hands a finished screen's result to the screen that asked for it. */
    static void relay(Activity to, Intent request, Activity finished) {
        Shadows.shadowOf(to).receiveResult(request, Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
    }

    /** A small photo, as a camera or gallery leaves it. */
    static File jpeg(File file) throws IOException {
        BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) image.setRGB(x, x % 64, 0x3366cc);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** A group request of the peer: 0x07/event {H2 group (or creator), H9 users, [H10 info]}. */
    static TiRequest group(int event, long id, GroupCard info, long... users) {
        TiRequest r = new TiRequest(TiRequestMethod.GroupService);
        r.addHeader((byte) 2, id);
        for (long user : users) r.addHeader((byte) 9, user);
        if (info != null) r.addHeader(info, (byte) 10);
        r.setEvent(event);
        return r;
    }

    /** The peer creates a group with those members and returns its id. */
    static long createGroup(Peer peer, String name, long... members) throws InterruptedException {
        GroupCard info = new GroupCard();
        info.name = name;
        TiResponse r = peer.call(group(1, peer.userId, info, members));
        assertEquals(TiResponseCode.OK, r.getResponseCode());
        return TiObjectConverter.getObject(GroupCard.class, r.getHeader((byte) 10).getValue()).id;
    }

    /** The peer's next group event (0x09) of that number; others before it are passed over. */
    static TiRequest groupEvent(Peer peer, int event) throws InterruptedException {
        for (TiRequest r; (r = peer.next(TiRequestMethod.GroupNotify, 20000)) != null; )
            if (r.getEvent() == event) return r;
        throw new AssertionError("no group event " + event + " for " + peer.userId);
    }

    static GroupCard named(String name) {
        GroupCard info = new GroupCard();
        info.name = name;
        return info;
    }
}
