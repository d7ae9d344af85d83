/*
 * Checks that application start-up restores a saved login. A login for user 1003 is stored, the
 * two global connection settings are cleared and onCreate runs again. The domain, host and port,
 * user id, contact name and token must then all come back from storage.
 */
package com.brilerix.application;

import com.brilerix.im.db.TestLogin;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.utils.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BrilerixApplicationTest {

    @Test
    public void savedLoginIsRestoredAtStart() {
        LoginInfo saved = TestLogin.saveLogin(1003L);
        // Cleared first, so only the restore can refill them.
        Consts.REGISTER_DOMAIN = null;
        Consts.IM_HOST_AND_PORT = null;

        BrilerixApplication.getInstance().onCreate();

        assertEquals(TestLogin.DOMAIN, Consts.REGISTER_DOMAIN);
        assertEquals("127.0.0.1:9", Consts.IM_HOST_AND_PORT);
        LoginInfo restored = LoginInfo.getInstance();
        assertEquals(1003L, restored.userId);
        assertEquals(saved.userInfo.contactName, restored.userInfo.contactName);
        assertArrayEquals(saved.token, restored.token);
    }
}
