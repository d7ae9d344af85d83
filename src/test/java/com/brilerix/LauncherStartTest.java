/*
 * Starts the local test server in a temporary folder, points the app at it through the
 * brilerix.navigator system property, launches the first screen and checks that a fresh install
 * lands on the domain-entry screen. The server URL, the seeded domain and the driver's report are
 * printed to help read a failing run.
 */
package com.brilerix;

import com.brilerix.standin.StandinServer;
import com.brilerix.ui.activities.InputDomainActivity;
import com.brilerix.ui.activities.PermissionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The start: a fresh install opened from its launcher icon, pointed at the stand-in server. The README's start command runs this. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void freshInstallReachesTheDomainScreen() throws Exception {
        StandinServer server = StandinServer.start(data.getRoot());
        System.setProperty("brilerix.navigator", server.navigatorUrl());
        try {
            AppDriver driver = new AppDriver();
            driver.launch(PermissionActivity.class);
            System.out.println("Stand-in server: " + server.navigatorUrl() + ", domain " + server.store.domain);
            System.out.println(driver.report());
            assertEquals(InputDomainActivity.class, driver.current.getClass());
        } finally {
            server.stop();
            // Cleared so a later test in the same JVM does not reach the stopped server.
            System.clearProperty("brilerix.navigator");
        }
    }
}
