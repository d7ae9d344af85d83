package com.brilerix.e2e;

import android.app.Activity;
import android.content.Intent;

import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiMediaData;
import com.brilerix.standin.Store.Entry;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.ContactInfoActivity;
import com.brilerix.utils.Consts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A chat opened from a contact; pictures, a GIF, a video and a local file, uploaded as the server pulls them and served back. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void picturesGifVideoAndFile() throws Exception {
        File phone = data.newFolder("phone");
        File photo = new File(phone, "beach.png"), gif = new File(phone, "wave.gif");
        // Blank images are enough here, since every later check compares bytes or header values,
        // never pixels.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", photo);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", gif);
        // CloudScreens.file creates the video and the document with the given names and sizes.
        File video = CloudScreens.file(phone, "clip.mp4", 50000), doc = CloudScreens.file(phone, "report.pdf", 40000);
        // Try-with-resources closes Bob's peer and the app when the test ends, also when an
        // assertion fails.
        try (StandinApp app = new StandinApp(data.newFolder("server")); Peer bob = new Peer(app.server, "8613800000002", "bob123")) {
            ChatSteps s = new ChatSteps(app);
            app.logIn("13800000001", "alice123");

            // The contact's card opens the conversation
            app.click(R.id.act_mainframe_tab_contacts_rl);
            // The contacts tab's row opens the contact card rather than the chat, so the card's
            // class is checked before its bottom bar is used.
            s.clickRow("Bob Li");
            Activity card = s.open();
            assertEquals(ContactInfoActivity.class, card.getClass());
            card.findViewById(R.id.act_contactinfo_bottombar_tv).performClick();
            Activity chat = s.open();

            // A picture from the album, with its original: resized copy (with thumbnail) and original uploaded
            chat.findViewById(R.id.inputbar_attachment_button).performClick();
            // Pumping lets the attachment panel lay out before its tiles are clicked.
            app.driver.pump();
            chat.findViewById(R.id.input_attachment_layout_image).performClick();
            // Only the path is filled in; the result carries it in "result_image_list" with
            // "original" set to true.
            TiMediaData picked = new TiMediaData();
            picked.path = photo.getPath();
            s.answer(new Intent().putParcelableArrayListExtra("result_image_list", new ArrayList<>(Arrays.asList(picked))).putExtra("original", true));
            // Waits up to 30 seconds for Bob's next method-1 push.
            TiRequest picture = s.received(bob, 1);
            assertEquals(4, picture.getHeader((byte) 11, 0));
            List<TiHeader> files = picture.getHeaders((byte) 10);
            // Two file headers are expected, the resized copy first and the original second, the
            // order the next line relies on.
            assertEquals(2, files.size());
            Entry resized = s.stored(files.get(0)), original = s.stored(files.get(1));
            // Only the original must equal the source bytes; the resized copy must have a
            // thumbnail and be what the server serves.
            assertArrayEquals(CloudScreens.bytes(photo), CloudScreens.bytes(original.blob));
            assertNotNull(resized.thumb);
            // hex turns a header's file info into the path appended to the thumbnail and file URL
            // prefixes, so both HTTP bodies must equal the stored files.
            assertArrayEquals(CloudScreens.bytes(resized.thumb), s.get(Consts.PREFIX_THUMB_URL + hex(files.get(0))));
            assertArrayEquals(CloudScreens.bytes(resized.blob), s.get(Consts.PREFIX_FILE_URL + hex(files.get(0))));

            // A GIF image goes whole, as type 11
            chat.findViewById(R.id.input_attachment_layout_image).performClick();
            // The same TiMediaData is reused with the GIF's path, and this time no "original"
            // extra is sent.
            picked.path = gif.getPath();
            s.answer(new Intent().putParcelableArrayListExtra("result_image_list", new ArrayList<>(Arrays.asList(picked))));
            TiRequest moving = s.received(bob, 1);
            assertEquals(11, moving.getHeader((byte) 11, 0));
            // The single file header's served body must equal the GIF file's bytes.
            assertArrayEquals(CloudScreens.bytes(gif), s.get(Consts.PREFIX_FILE_URL + hex(moving.getHeader((byte) 10))));

            // A video from the camera screen, uploaded under the message id
            chat.findViewById(R.id.input_attachment_layout_camera).performClick();
            // A camera result is passed as the extras "type" and "path"; type 5 with the video
            // here, and the same 5 is expected in header 11.
            s.answer(new Intent().putExtra("type", 5).putExtra("path", video.getPath()));
            TiRequest film = s.received(bob, 1);
            assertEquals(5, film.getHeader((byte) 11, 0));
            assertArrayEquals(CloudScreens.bytes(video), CloudScreens.bytes(s.stored(film.getHeader((byte) 10)).blob));

            // A photo taken with the camera
            chat.findViewById(R.id.input_attachment_layout_camera).performClick();
            // Same camera route with type 4 and the PNG; only the message type is checked.
            s.answer(new Intent().putExtra("type", 4).putExtra("path", photo.getPath()));
            assertEquals(4, s.received(bob, 1).getHeader((byte) 11, 0));

            // A local file, picked through the "file" tile's local choice
            chat.findViewById(R.id.input_attachment_layout_file).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_trash_tv).performClick();
            // The local picker's result lists a single path under "FILES".
            s.answer(new Intent().putStringArrayListExtra("FILES", new ArrayList<>(Arrays.asList(doc.getPath()))));
            TiRequest file = s.received(bob, 1);
            assertEquals(2, file.getHeader((byte) 11, 0));
            Entry report = s.stored(file.getHeader((byte) 10));
            // The stored entry keeps the picked file's own name.
            assertEquals("report.pdf", report.name);
            assertArrayEquals(CloudScreens.bytes(doc), CloudScreens.bytes(report.blob));
        }
    }

    /**
     * Decodes the header value into a TiCloudFileInfo and asks Consts.getFileInfoPath for the path
     * used after the URL prefixes.
     */
    private static String hex(TiHeader file) {
        return Consts.getFileInfoPath(TiObjectConverter.getObject(TiCloudFileInfo.class, file.getValue()));
    }
}
