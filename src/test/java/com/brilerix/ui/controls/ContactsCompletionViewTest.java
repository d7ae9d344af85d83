/*
 * Drives the mail address token field in a laid-out activity and checks how tokens and plain text
 * share the editable text. It covers adding objects while text has been typed, turning typed text
 * into a token with a separator, deleting a token by removing its trailing space, and selecting a
 * token with a tap before removing it with the delete key. setUp gives the view a fixed width, the
 * Select click style, a listener that logs each add as "+" and each removal as "-", and focus. The
 * events list is rebuilt for each test, so every test starts with no events.
 */
package com.brilerix.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brilerix.models.TiMailAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The token rules of TokenCompleteTextView, through the mail address field of NewEmailActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsCompletionViewTest {

    private ContactsCompletionView view;
    /**
     * Each test gets a new instance, so this list holds only that test's token events.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ContactsCompletionView(activity);
        FrameLayout root = new FrameLayout(activity);
        // A fixed width of 1000 gives the field a real size when laid out, instead of measuring to
        // nothing.
        root.addView(view, new FrameLayout.LayoutParams(1000, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // With Select, a tap selects a token instead of acting on it at once, which the last test
        // relies on before pressing delete.
        view.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        view.setTokenListener(new TokenCompleteTextView.TokenListener<TiMailAddress>() {
            @Override
            public void onTokenAdded(TiMailAddress token) {
                events.add("+" + token.mailAddress);
            }

            @Override
            public void onTokenRemoved(TiMailAddress token) {
                events.add("-" + token.mailAddress);
            }
        });
        view.requestFocus();
    }

    /**
     * Reduces tokens to their addresses so lists can be compared with plain strings in order.
     */
    private static List<String> addresses(List<TiMailAddress> objects) {
        List<String> result = new ArrayList<>();
        for (TiMailAddress address : objects) {
            result.add(address.mailAddress);
        }
        return result;
    }

    @Test
    public void addedObjectsComeBackInOrderBeforeTypedText() {
        view.addObject(new TiMailAddress(null, "a@x.com"));
        view.getText().append("ty");
        // The second object goes in after the first token and before the typed "ty", so tokens
        // always come before the text still being typed.
        view.addObject(new TiMailAddress(null, "b@x.com"));

        assertEquals(Arrays.asList("a@x.com", "b@x.com"), addresses(view.getObjects()));
        assertEquals("a@x.com, b@x.com, ty", view.getText().toString());
        assertEquals(Arrays.asList("+a@x.com", "+b@x.com"), events);
    }

    @Test
    public void typingASeparatorTurnsTheTypedTextIntoAToken() {
        view.addObject(new TiMailAddress(null, "a@x.com"));
        view.getText().append("bob@y.org");
        view.setSelection(view.getText().length());
        // Typing ";" at the end of the typed text turns it into a token. The main looper is idled
        // so that a posted conversion has run before checking.
        view.getText().append(";");
        shadowOf(Looper.getMainLooper()).idle();

        List<TiMailAddress> objects = view.getObjects();
        assertEquals(2, objects.size());
        // The display name is the part of the address before the "@".
        assertEquals("bob", objects.get(1).mailName);
        assertEquals("bob@y.org", objects.get(1).mailAddress);
        // The new token is followed by ", ", just as one added with addObject.
        assertEquals("a@x.com, bob@y.org, ", view.getText().toString());
    }

    @Test
    public void deletingTheSpaceAfterATokenRemovesTheWholeToken() {
        view.addObject(new TiMailAddress(null, "a@x.com"));
        view.addObject(new TiMailAddress(null, "b@x.com"));
        Editable text = view.getText();
        text.delete(text.length() - 1, text.length());

        assertEquals(Arrays.asList("a@x.com"), addresses(view.getObjects()));
        assertEquals("a@x.com, ", view.getText().toString());
        assertEquals("-b@x.com", events.get(events.size() - 1));
    }

    @Test
    public void aTappedTokenIsSelectedAndTheDeleteKeyRemovesOnlyIt() {
        view.addObject(new TiMailAddress(null, "a@x.com"));
        view.addObject(new TiMailAddress(null, "b@x.com"));
        view.getText().append("c");
        shadowOf(Looper.getMainLooper()).idle();
        // One pixel inside the top-left padding falls on the first token, a.
        float x = view.getTotalPaddingLeft() + 1;
        float y = view.getTotalPaddingTop() + 1;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 10 ms apart, make a tap, which selects a.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));

        // The delete key is consumed, with true returned, and removes only the selected token. The
        // typed "c" and token b stay.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));

        assertEquals(Arrays.asList("b@x.com"), addresses(view.getObjects()));
        assertEquals("b@x.com, c", view.getText().toString());
        assertEquals("-a@x.com", events.get(events.size() - 1));
    }
}
