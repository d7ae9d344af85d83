package com.brilerix.e2e;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.ui.activities.ContactInfoActivity;
import com.brilerix.ui.activities.MainFrameActivity;
import com.brilerix.ui.activities.OrganizationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void organisationCardFavouriteAliasBlock() throws Exception {
        try (StandinApp app = new StandinApp(data.getRoot())) {
            AppDriver d = app.driver;
            app.logIn("13800000001", "alice123");
            assertEquals(MainFrameActivity.class, d.current.getClass());
            Activity main = d.current;
            app.click(R.id.act_mainframe_tab_contacts_rl);
            app.click(R.id.frag_contacts_organization_rl);
            assertEquals(OrganizationActivity.class, d.current.getClass());
            RecyclerView list = d.current.findViewById(R.id.act_organization_contact_list);
            assertTrue(d.waitFor(() -> AppDriver.visibleText(d.current).contains("Brilerix Ltd"), 10000));
            System.out.println(AppDriver.visibleText(d.current));
        }
    }
}
