/*
 * Checks PermissionsManager's manifest-wide request on a bare Robolectric activity with CAMERA
 * already granted. The request must include READ_CONTACTS and leave out the granted CAMERA and
 * INTERNET. The test then delivers results that deny only READ_CONTACTS, twice, and the action
 * must receive exactly one callback: onDenied for READ_CONTACTS, with no onGranted.
 */
package com.brilerix.im.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest {

    @Test
    public void manifestRequestAsksOnlyMissingDangerousPermissionsAndReportsTheFirstDenial() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // CAMERA is granted beforehand, so it must be left out of the request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final List<String> answers = new ArrayList<>();
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(activity, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                answers.add("granted");
            }

            @Override
            public void onDenied(String permission) {
                answers.add(permission);
            }
        });

        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.READ_CONTACTS));
        assertFalse(asked.contains(Manifest.permission.CAMERA));
        assertFalse(asked.contains(Manifest.permission.INTERNET));

        // The results echo the requested list in order, with every entry granted except
        // READ_CONTACTS.
        String[] results = new String[asked.size()];
        int[] codes = new int[asked.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = asked.get(i);
            codes[i] = asked.get(i).equals(Manifest.permission.READ_CONTACTS) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        PermissionsManager.getInstance().notifyPermissionsChange(results, codes);
        // Delivering the same results a second time must not reach the action again, so answers
        // keeps a single entry.
        PermissionsManager.getInstance().notifyPermissionsChange(results, codes);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), answers);
    }
}
