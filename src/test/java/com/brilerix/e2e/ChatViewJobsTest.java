/*
 * Drives one Robolectric chat scenario between Alice, who uses the app, and Bob, a Peer on the
 * app's in-process server. Bob sends a picture, a video and a file, and Alice opens each one,
 * downloads it, and saves the picture and video to the phone's Download folder. She then records
 * two voice notes, plays back a copy Bob returns, checks the media and file history, and sees a
 * video download fail. Bob's messages are built by attach, which puts the message type in header
 * 11 and appends the upload headers. Every download is confirmed by arrives, which polls the file
 * system for the exact bytes.
 */
package com.brilerix.e2e;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ui.activities.AttachmentPreviewActivity;
import com.brilerix.ui.activities.PictureDisplayActivity;
import com.brilerix.ui.activities.VideoPlayerActivity;
import com.brilerix.utils.Consts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Voice recorded, held still or moved, and played back; view and save received attachments; history by media type. */
@RunWith(RobolectricTestRunner.class)
public class ChatViewJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void voiceAndAttachmentsViewedAndSaved() throws Exception {
        // ImageIO encodes real PNG and JPEG bytes for the picture and its thumbnail. film and plan
        // are filled with 7 and 9 so that arrives can match each download against its own content.
        byte[] photo = image(640, 480, "png"), thumb = image(80, 60, "jpg"), film = new byte[60000], plan = new byte[30000];
        Arrays.fill(film, (byte) 7);
        Arrays.fill(plan, (byte) 9);
        // Try-with-resources closes both Alice's app and Bob's peer at the end, even when an
        // assertion fails.
        try (StandinApp app = new StandinApp(data.getRoot()); Peer bob = new Peer(app.server, "8613800000002", "bob123")) {
            ChatSteps s = new ChatSteps(app);
            AppDriver d = app.driver;
            app.logIn("13800000001", "alice123");

            // Bob sends a picture (resized and original), a video and a file; the server pulls each from him
            bob.call(attach(4, bob.upload("sea.jpg", photo, thumb), bob.upload("sea-original.png", photo, null)));
            // attach puts type 5 on the video and type 2 on the file in header 11. The video
            // upload carries the thumbnail; the file upload carries none.
            bob.call(attach(5, bob.upload("trip.mp4", film, thumb)));
            bob.call(attach(2, bob.upload("plan.pdf", plan, null)));
            // The opened conversation is the screen that later back calls and view searches return
            // to.
            Activity chat = s.openFromList("Bob Li");

            // The picture opens full screen; its original is downloaded, then saved to the phone
            s.see("plan.pdf");
            // Keeps the first visible view with the message image id. If none is shown, picture
            // stays null and the click below throws.
            View picture = null;
            for (View v : ChatSteps.views(chat.getWindow().getDecorView(), View.class))
                if (v.getId() == R.id.item_chat_message_image_iv && v.isShown() && picture == null) picture = v;
            picture.performClick();
            Activity display = s.open();
            assertEquals(PictureDisplayActivity.class, display.getClass());
            display.findViewById(R.id.act_whole_picture_display_download_original_pic_tv).performClick();
            // The display screen pulls the original from the server into the local image folder,
            // under its upload name.
            arrives(s, new File(Consts.getUserLocalImagePath() + "sea-original.png"), photo);
            new File(Consts.getExternalSdCardPath(), "Download").mkdirs(); // as on a phone
            display.findViewById(R.id.act_whole_picture_display_save_pic_tv).performClick();
            // Saving first asks in a dialog; the phone option copies the file into Download under
            // the same name.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pic_display_save_to_phone_tv).performClick();
            arrives(s, new File(Consts.getExternalSdCardPath() + "/Download/sea-original.png"), photo);

            // The video is downloaded to play; the file is downloaded from its preview
            s.back(chat);
            // Only one video is in the chat, so this clicks its play icon.
            for (View v : ChatSteps.views(chat.getWindow().getDecorView(), View.class))
                if (v.getId() == R.id.item_chat_message_video_play_iv && v.isShown()) v.performClick();
            Activity video = s.open();
            assertEquals(VideoPlayerActivity.class, video.getClass());
            // The player downloads the whole video into the local video folder before it plays.
            arrives(s, new File(Consts.getUserLocalVideoPath() + "trip.mp4"), film);
            // Its download icon first asks where to save it; saved to the phone
            video.findViewById(R.id.act_videoplayer_download_iv).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pic_display_save_to_phone_tv).performClick();
            arrives(s, new File(Consts.getExternalSdCardPath() + "/Download/trip.mp4"), film);
            s.back(chat);
            ContactSteps.clickText(chat, "plan.pdf");
            Activity preview = s.open();
            assertEquals(AttachmentPreviewActivity.class, preview.getClass());
            preview.findViewById(R.id.act_download_rl).performClick();
            // The preview's download goes to the cloud-drive image folder, not to the local one.
            arrives(s, new File(Consts.getUserCloudDriveImagePath() + "plan.pdf"), plan);

            // Alice holds the record button for two seconds, first still, then with a small move; each note is
            // uploaded and sent as type 3
            s.back(chat);
            // Robolectric's AudioRecord reads from this source. Each read first pauses size/8
            // through AppDriver.pause, so reads are paced by buffer size rather than returning at
            // once. It then fills the buffer with a sine of amplitude 6000 and reports the whole
            // buffer as read.
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                    AppDriver.pause(size / 8);
                    for (int i = 0; i < size; i++) audio[offset + i] = (short) (6000 * Math.sin(i / 4.0));
                    return size;
                }
            });
            // The voice button swaps in the record panel; pump lets it lay out before its views
            // are looked up.
            chat.findViewById(R.id.inputbar_voice_message_button).performClick();
            d.pump();
            View record = chat.findViewById(R.id.inputbar_pannel_voice_start_record_iv);
            TextView seconds = chat.findViewById(R.id.inputbar_pannel_voice_second_tv);
            TiRequest note = null;
            // Holds twice: once still, and once with a 2-pixel move along x that must still end in
            // a sent note.
            for (boolean move : new boolean[] {false, true}) {
                record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                if (move) record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 12, 10, 0));
                // Release happens only after the counter reads 2", so each note is two seconds
                // long.
                assertTrue(d.waitFor(() -> seconds.getText().toString().equals("2\""), 20000));
                record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
                // Each release must deliver exactly one message to Bob, with type 3 in header 11.
                // After the loop, note holds the second one.
                note = s.received(bob, 1);
                assertEquals(3, note.getHeader((byte) 11, 0));
            }

            // Bob sends a copy of it; tapping it downloads it and AmrDecoder plays it to the end
            byte[] voice = Files.readAllBytes(s.stored(note.getHeader((byte) 10)).blob.toPath());
            bob.call(attach(3, bob.upload("bob-note", voice, null)));
            // A one-slot array lets the lambda hand back the animation view it found.
            ImageView[] playing = new ImageView[1];
            // Retries until Bob's note row appears. inPeerRow keeps only rows from Bob, so Alice's
            // own notes are never clicked.
            assertTrue(d.waitFor(() -> {
                for (View v : ChatSteps.views(chat.getWindow().getDecorView(), View.class))
                    if (v.getId() == R.id.item_chat_message_audio_rl && v.isShown() && inPeerRow(v)) {
                        v.performClick();
                        playing[0] = v.findViewById(R.id.item_chat_message_audio_peer_amin_iv);
                    }
                return playing[0] != null;
            }, 20000));
            arrives(s, new File(Consts.getUserLocalVoicePath() + "bob-note"), voice);
            // Playback shows through the peer animation icon. It becomes an AnimationDrawable
            // while playing and stops being one when playback ends, so the two waits together show
            // the note played to the end.
            assertTrue(d.waitFor(() -> playing[0].getDrawable() instanceof AnimationDrawable, 20000));
            assertTrue(d.waitFor(() -> !(playing[0].getDrawable() instanceof AnimationDrawable), 20000));

            // The chat's media and file history list what was exchanged
            chat.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            Activity settings = s.open();
            settings.findViewById(R.id.act_chat_setting_media_iv).performClick();
            Activity media = s.open();
            // Slot 0 must show a video play overlay and slot 1 an image, so both kinds of media
            // are listed.
            assertTrue(d.waitFor(() -> media.findViewById(R.id.holder_chat_images_history_img1).isShown()
                    && media.findViewById(R.id.holder_chat_images_history_img0_video_play_iv).isShown(), 20000));
            s.back(settings);
            settings.findViewById(R.id.act_chat_setting_files_iv).performClick();
            s.open();
            s.see("plan.pdf");

            // Error path: a video the server no longer holds; its player says so and closes
            TiHeader gone = bob.upload("gone.mp4", film, thumb);
            // The store is changed under the server's lock, the same lock CloudScreens.held reads
            // under. Removing the entry leaves an upload header that no longer resolves on the
            // server.
            synchronized (app.server) {
                app.server.store.entries.remove(s.stored(gone).id);
            }
            s.back(chat);
            // Starts the player directly from the upload header's value rather than through a chat
            // row.
            VideoPlayerActivity.goToVideoPlayerActivity(chat, gone.getValue());
            Activity failed = s.open();
            // The player must finish itself, and the latest toast must report the failed download.
            assertTrue(d.waitFor(failed::isFinishing, 20000));
            assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Walks up the parents until it reaches the peer row holder or the top of the view tree. It
     * returns true only if the holder was reached.
     */
    private static boolean inPeerRow(View v) {
        while (v.getId() != R.id.holder_chat_message_peer_item && v.getParent() instanceof View) v = (View) v.getParent();
        return v.getId() == R.id.holder_chat_message_peer_item;
    }

    /**
     * Builds a message through Peer.message with 10001 and an empty body. It sets header 11 to the
     * type and appends each upload header in the order given.
     */
    private static TiRequest attach(int type, TiHeader... files) {
        TiRequest m = Peer.message(10001, false, "");
        m.addHeader((byte) 11, type);
        for (TiHeader f : files) m.addHeader(f);
        return m;
    }

    /**
     * Polls until the file exists and matches content byte for byte. A half-written file fails the
     * comparison, so the wait goes on instead of failing.
     */
    private static void arrives(ChatSteps s, File file, byte[] content) {
        assertTrue(file + " downloaded", s.driver.waitFor(() -> file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), content), 20000));
    }

    /**
     * Encodes an all-black RGB image of the given size. For example, image(80, 60, "jpg") gives
     * the JPEG bytes used as the thumbnail.
     */
    private static byte[] image(int width, int height, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }
}
