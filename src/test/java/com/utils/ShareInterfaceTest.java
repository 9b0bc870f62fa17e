/*
 * Calls ShareInterface as the game would and checks the chooser intent the host activity starts,
 * reading any attached file back through its FileProvider URI. Each test starts the host after
 * NativeSide.reset, which drops the ShareInterface singleton and FileProvider's cached roots, so
 * onCreate's Init binds the new activity. The file cases compare the bytes served by the provider
 * with the file written in the activity's files directory.
 */
package com.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.utils.example.ExampleHostActivity;
import com.utils.example.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Sharing through the host's FileProvider, as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class ShareInterfaceTest {
    private ExampleHostActivity activity;
    private ShareInterface share;

    @Before
    public void startHost() throws Exception {
        NativeSide.reset();
        activity = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        share = ShareInterface.getInstance();
    }

    /** The intent inside the chooser that the last call opened. */
    private Intent shared() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // activity started, or null if none was.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** The bytes behind the shared URI, read as the receiving app would, next to the file's. */
    private byte[] streamBytes(Intent send, String fileName) throws Exception {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // Pins the provider authority and the path name under which files in the files directory
        // are shared.
        assertEquals("content://com.utils.fileprovider/files/" + fileName, uri.toString());
        // The flags must be exactly the read grant, with no other flag set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            byte[] bytes = in.readAllBytes();
            assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), fileName).toPath()), bytes);
            return bytes;
        }
    }

    @Test
    public void sharesText() {
        // An empty image name gives a plain-text share with no stream; only the first argument is
        // checked as the text.
        share.Send("I scored 900!", "", "https://example.com");
        Intent send = shared();
        assertEquals("text/plain", send.getType());
        assertEquals("I scored 900!", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void sharesTheScreenshotOrAnAssetAsAJpeg() throws Exception {
        // An 8 by 6 bitmap of one opaque colour, passed as ARGB ints with its width and height.
        int[] pixels = new int[8 * 6];
        java.util.Arrays.fill(pixels, 0xFF2080D0);
        share.SetScreenshotBitmap(pixels, 8, 6);
        // The name "screenshot" selects the bitmap set above, which is written to screenshot.jpg.
        share.Send("Look", "screenshot", "");
        Intent send = shared();
        assertEquals("image/jpeg", send.getType());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(streamBytes(send, "screenshot.jpg").length > 0);

        // An asset name also ends up in screenshot.jpg.
        share.Send("Logo", "logo.png", "");
        assertTrue(streamBytes(shared(), "screenshot.jpg").length > 0);

        // An asset that does not exist starts no activity at all.
        share.Send("Missing", "no-such-asset.png", "");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emailsTheSaveAsAnAttachment() throws Exception {
        byte[] save = {1, 2, 3, 4, 5};
        // The save bytes are written to gamesave.dat and attached, and the recipient goes in as a
        // one-element array.
        share.SendEmail("bugs@example.com", "Bug", "It crashed", save);
        Intent send = shared();
        assertArrayEquals(new String[]{"bugs@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(save, streamBytes(send, "gamesave.dat"));

        // Without save data no email is started.
        share.SendEmail("bugs@example.com", "Bug", "No save", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sharingIsAvailableUnlessTheDeviceRunsPlayGamesOnPc() {
        assertTrue(share.IsAvailable());
        // Setting the HPE_EXPERIENCE system feature makes IsAvailable false.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertFalse(share.IsAvailable());
    }
}
