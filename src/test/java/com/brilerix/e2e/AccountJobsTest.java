package com.brilerix.e2e;

import com.brilerix.StandinApp;
import com.brilerix.ui.activities.MainFrameActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        try (StandinApp app = new StandinApp(data.getRoot())) {
            app.logIn("13800000001", "alice123");
            System.out.println(app.driver.report());
            assertEquals(MainFrameActivity.class, app.driver.current.getClass());
            assertTrue(app.driver.waitFor(() -> app.server.isOnline(10001), 20000));
        }
    }
}
