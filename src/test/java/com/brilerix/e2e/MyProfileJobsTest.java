package com.brilerix.e2e;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.standin.Store;
import com.brilerix.standin.Store.Card;
import com.brilerix.standin.Store.User;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ui.activities.MyContactInfoSettingActivity;
import com.brilerix.ui.activities.PhoneAddressBookActivity;
import com.brilerix.utils.Consts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Alice edits her profile and picture, sees Bob's change, and browses the phone's address book. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void profilePictureChangesAndPhoneBook() throws Exception {
        // data.newFolder() gives this app its own directory under the temporary folder, which
        // JUnit removes after the test.
        try (StandinApp app = new StandinApp(data.newFolder())) {
            AppDriver d = app.driver;
            CloudScreens s = new CloudScreens(app);
            app.logIn("13800000001", "alice123");
            // User 10001 is Alice. The wait lambdas below read alice.card again on each poll, so
            // they see her card whether the server edits it in place or replaces it.
            User alice = app.server.store.users.get(10001L);
            Activity main = d.current;

            // Bob renames himself; Alice's contact list shows it
            try (Peer bob = new Peer(app.server, "8613800000002", "bob123")) {
                // The card is edited on the result of Store.copy and reaches the server only
                // through Bob's request.
                Card card = Store.copy(app.server.store.users.get(10002L).card);
                card.nickName = "Bobby";
                // Bob's Peer is closed at the end of the try block, before Alice's contact list is
                // checked.
                assertEquals(TiResponseCode.OK, bob.call(profile(card)).getResponseCode());
            }
            main.findViewById(R.id.act_mainframe_tab_contacts_rl).performClick();
            s.see("Bobby");

            // Nickname, gender, a phone and an e-mail
            main.findViewById(R.id.act_mainframe_tab_my_rl).performClick();
            d.pump();
            main.findViewById(R.id.frag_my_personal_information_layout).performClick();
            Activity me = s.open();
            assertEquals(MyContactInfoSettingActivity.class, me.getClass());
            me.findViewById(R.id.act_my_contactinfo_setting_nickname_rl).performClick();
            edit(s, me, R.id.act_edit_contact_name_edit, "Ali");
            // Each wait polls for up to 20 seconds, because the change only shows in the store
            // after the app's request has gone to the server and been applied there.
            assertTrue(d.waitFor(() -> "Ali".equals(alice.card.nickName), 20000));
            me.findViewById(R.id.act_my_contactinfo_setting_gender_rl).performClick();
            s.click(R.id.tv_male);
            assertTrue(d.waitFor(() -> alice.card.gender == 1, 20000));
            me.findViewById(R.id.act_my_contactinfo_setting_add_phone_tv).performClick();
            // The store keeps each phone entry as "tag|number", so tag "Home" and number
            // "555-0101" are expected as "Home|555-0101".
            edit(s, me, R.id.act_edit_contact_phone_tag_edit, "Home", R.id.act_edit_contact_phone_number_edit, "555-0101");
            assertTrue(d.waitFor(() -> alice.card.phoneArray != null && alice.card.phoneArray.contains("Home|555-0101"), 20000));
            me.findViewById(R.id.act_my_contactinfo_setting_add_email_tv).performClick();
            edit(s, me, R.id.act_edit_contact_phone_tag_edit, "Private", R.id.act_edit_contact_phone_number_edit, "ali@home.example");
            assertTrue(d.waitFor(() -> alice.card.emailArray != null && alice.card.emailArray.contains("Private|ali@home.example"), 20000));
            s.see("555-0101");
            s.see("ali@home.example");

            // A new picture from the gallery, cropped, uploaded like a chat picture; the server serves it
            File photo = ContactSteps.jpeg(data.newFile("me.jpg"));
            me.findViewById(R.id.act_my_contactinfo_setting_avator_iv).performClick();
            s.click(R.id.tv_upload);
            // The first answer returns the photo's path in the "select_result" list. The second,
            // an empty Intent, answers the screen that is started next.
            s.answer(new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(photo.getPath()))));
            s.answer(new Intent());
            assertTrue(d.waitFor(() -> alice.card.pictureUrl != null, 30000));
            // The picture's URL is Consts.PREFIX_FILE_URL followed by the stored pictureUrl. A
            // first read of 0 or more means the server returned at least one byte.
            try (InputStream in = new URL(Consts.PREFIX_FILE_URL + alice.card.pictureUrl).openStream()) {
                assertTrue(in.read() >= 0);
            }

            // The phone's address book, ordered under its letters
            Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
            for (String name : new String[]{"Zoe Lane", "Adam Roe", "Amy Poe"}) {
                ContentValues row = new ContentValues();
                row.put(Phone.DISPLAY_NAME, name);
                // The number only has to differ per contact: "Zoe Lane" has 8 characters and gets
                // "555-8".
                row.put(Phone.NUMBER, "555-" + name.length());
                RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, row);
            }
            s.back(main);
            main.findViewById(R.id.act_mainframe_tab_contacts_rl).performClick();
            main.findViewById(R.id.frag_contacts_phone_rl).performClick();
            assertEquals(PhoneAddressBookActivity.class, s.open().getClass());
            s.see("Zoe Lane");
            List<String> shown = AppDriver.visibleText(d.current);
            // retainAll keeps the order in which the strings were shown, so the array check tests
            // order as well: the letter header A, Adam and Amy, then Z and Zoe, even though Zoe
            // was inserted first.
            shown.retainAll(Arrays.asList("A", "Adam Roe", "Amy Poe", "Z", "Zoe Lane"));
            assertArrayEquals(new String[]{"A", "Adam Roe", "Amy Poe", "Z", "Zoe Lane"}, shown.toArray());
            System.out.println(d.report());
        }
    }

    /** An editor screen started for a result: fields typed, saved from its toolbar, result handed back. */
    static void edit(CloudScreens s, Activity screen, Object... fields) {
        Intent request = s.driver.nextActivity(40);
        Activity editor = s.show(request);
        // fields come in pairs of a view id and its text, so i steps by 2.
        for (int i = 0; i < fields.length; i += 2) ((EditText) editor.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        editor.findViewById(R.id.toolbar_right_nor_tv).performClick();
        ContactSteps.relay(screen, request, editor);
        s.back(screen);
    }

    /**
     * Bob's profile change: the whole card goes in header 10 of a Service request with event 4.
     */
    static com.brilerix.ticommon.timessage.TiRequest profile(Card card) {
        com.brilerix.ticommon.timessage.TiRequest r = new com.brilerix.ticommon.timessage.TiRequest(com.brilerix.ticommon.timessage.TiRequestMethod.Service);
        r.addHeader(card, (byte) 10);
        r.setEvent(4);
        return r;
    }

    /** A phone's contacts provider in miniature (Robolectric has none): rows put in through the ContentResolver, read back by name. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Rows are kept in insertion order for the lifetime of the provider. Sorting happens only
         * when a query is made.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor's columns are exactly the caller's projection. A projected column that a
            // row lacks comes back as null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Selection, arguments and sortOrder are not applied. Every row is returned, ordered
            // by display name with String.compareTo, which gives Adam Roe, Amy Poe, Zoe Lane for
            // this test.
            rows.stream().sorted((a, b) -> a.getAsString(Phone.DISPLAY_NAME).compareTo(b.getAsString(Phone.DISPLAY_NAME))).forEach(row -> {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < values.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            });
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first insert returns the URI ending in
            // /1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is deleted or updated. Both methods report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
