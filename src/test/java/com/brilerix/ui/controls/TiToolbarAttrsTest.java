/*
 * Builds a set of toolbar attributes and reads them through R.styleable.MyToolbar by the same
 * fixed indices TiToolbar uses, so a change that shifts the indices fails here. The attributes are
 * a mix of booleans, plain text, a string resource reference and three drawable references. Each
 * is checked for type and value at its index. The TypedArray is recycled in a finally, whether or
 * not an assertion fails.
 */
package com.brilerix.ui.controls;

import android.app.Application;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.brilerix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** TiToolbar reads R.styleable.MyToolbar by fixed indices; the declared attrs must land on them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TiToolbarAttrsTest {

    @Test
    public void toolbarAttributesComeBackAtTheIndicesTiToolbarReads() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.left_iv_visibility, "false")
                .addAttribute(R.attr.left_tv, "Back")
                .addAttribute(R.attr.mid_tv, "@string/inbox")
                .addAttribute(R.attr.right_iv_src, "@drawable/selector_send")
                .addAttribute(R.attr.right_iv_src0, "@drawable/selector_attachment")
                .addAttribute(R.attr.right_iv_src2, "@drawable/selector_transport")
                .addAttribute(R.attr.right_iv_visibility, "true")
                .addAttribute(R.attr.right_tv, "Done")
                .build();
        Application app = RuntimeEnvironment.getApplication();
        // Only the attributes listed in R.styleable.MyToolbar are read, and their order in that
        // array gives the indices below.
        TypedArray a = app.obtainStyledAttributes(attrs, R.styleable.MyToolbar);
        try {
            assertFalse(a.getBoolean(0, true));
            assertEquals("Back", a.getString(1));
            // The @string reference resolves to that resource's text, so getString returns the
            // text and not the reference.
            assertEquals(app.getString(R.string.inbox), a.getString(2));
            assertEquals(R.drawable.selector_send, a.getResourceId(3, 0));
            assertEquals(R.drawable.selector_attachment, a.getResourceId(4, 0));
            assertEquals(R.drawable.selector_transport, a.getResourceId(5, 0));
            assertTrue(a.getBoolean(6, false));
            // The right text is read at index 8, which is where the asserts expect it.
            assertEquals("Done", a.getString(8));
        } finally {
            a.recycle();
        }
    }
}
