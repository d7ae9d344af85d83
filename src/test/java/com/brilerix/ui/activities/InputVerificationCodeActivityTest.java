/*
 * Starts the SMS code screen with a code length of 4 in its intent. It checks that the input's
 * maximum length follows that extra, that the confirm button is enabled only at full length, and
 * that input past the limit is dropped. The final part lowers the maximum to 3 on a full input and
 * checks that the text is cut to fit while confirm stays enabled.
 */
package com.brilerix.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ui.controls.SMSVerificationEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SMS code input takes the code length the screen is started with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputVerificationCodeActivityTest {

    @Test
    public void confirmIsEnabledOnlyWhenTheCodeHasItsLengthAndNoMoreDigitsAreTaken() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputVerificationCodeActivity.class)
                .putExtra(InputVerificationCodeActivity.MOBILE_NUMBER, "13800000000")
                .putExtra(InputVerificationCodeActivity.MOBILE_KEY, "key")
                .putExtra(InputVerificationCodeActivity.CODE_LENGTH, 4);
        InputVerificationCodeActivity activity = Robolectric.buildActivity(InputVerificationCodeActivity.class, intent).setup().get();
        SMSVerificationEditText input = activity.findViewById(R.id.act_input_verification_code_input_edit);
        TextView confirm = activity.findViewById(R.id.act_input_verification_code_confirm_tv);

        // The maximum comes from the CODE_LENGTH extra and not from a fixed value in the layout.
        assertEquals(4, input.getMaxLength());
        input.getText().append("123");
        // Three of four digits is not enough, so confirm stays disabled.
        assertFalse(confirm.isEnabled());
        input.getText().append("45");
        // Of the two digits appended, only the 4 is taken. The 5 would exceed the maximum of 4.
        assertEquals("1234", input.getText().toString());
        assertTrue(confirm.isEnabled());

        // A shorter code (as a resend may announce) drops the extra digit.
        input.setMaxLength(3);
        assertEquals("123", input.getText().toString());
        // "123" is exactly the new length of 3, so confirm is still enabled after the cut.
        assertTrue(confirm.isEnabled());
    }
}
