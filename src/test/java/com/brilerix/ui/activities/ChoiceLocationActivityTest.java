/*
 * Starts the location-choosing screen with a fixed position in the brilerix.location system
 * property. It taps the toolbar's right text and checks the result the screen finishes with:
 * RESULT_OK and a location decoded with TiObjectConverter. The coordinates are scaled to whole
 * units, the address is formatted from them, and a thumbnail is present. The main looper is idled
 * after setup and after the click, so work the screen posts has run before anything is asserted.
 */
package com.brilerix.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.brilerix.R;
import com.brilerix.im.model.TiLocation;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Sending a location with the position the location setting gives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChoiceLocationActivityTest {

    @After
    public void tearDown() {
        // System properties are global to the JVM, so the location is cleared so that later tests
        // do not start with it.
        System.clearProperty("brilerix.location");
    }

    @Test
    public void theLocatedPlaceIsSentWithItsScaledCoordinatesAndAMapThumbnail() {
        System.setProperty("brilerix.location", "31.25,121.5");
        ChoiceLocationActivity activity = Robolectric.buildActivity(ChoiceLocationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.toolbar_right_nor_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        TiLocation location = TiObjectConverter.getObject(TiLocation.class, shadow.getResultIntent().getByteArrayExtra("location"));
        // The expected values are the degrees times 1048576. 31.25 gives 31 × 1048576 + 262144,
        // which is 32768000, and 121.5 gives 127401984.
        assertEquals(31L * 1048576 + 1048576 / 4, location.latitude);
        assertEquals(121L * 1048576 + 1048576 / 2, location.longitude);
        // The address is the two coordinates, each with six decimal places, separated by a comma
        // and a space.
        assertEquals("31.250000, 121.500000", location.address);
        assertTrue(location.thumb.length > 0);
    }
}
