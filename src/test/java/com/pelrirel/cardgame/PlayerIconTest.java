/*
 * Checks the icon activity the game opens for a user id: choosing an image from the gallery or the
 * camera, uploading it, and leaving. image writes a 16 by 16 PNG to a temp file, which each test
 * passes to phone.pick.
 */
package com.pelrirel.cardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.pelrirel.host.StubServers;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class PlayerIconTest extends JobTest {

    private File image() throws Exception {
        File image = File.createTempFile("face", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image;
    }

    @Test
    public void aPickedImageIsUploadedAndTheGameGetsItsId() throws Exception {
        game.startImageActivity(7);
        phone.settle(0);
        Activity icon = phone.top();
        assertEquals(7, icon.getIntent().getIntExtra("user_id", 0));
        icon.findViewById(R.id.picfile).performClick();
        phone.settle(0);
        assertEquals(Intent.ACTION_PICK, phone.sent.get(0).getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, phone.sent.get(0).getData());
        // A result with an empty intent carries no image, and the activity must stay open rather
        // than finish.
        shadowOf(icon).receiveResult(phone.sent.get(0), Activity.RESULT_OK, new Intent());
        assertFalse(icon.isFinishing());

        phone.pick(image());
        // A successful upload calls native code with "/" plus the user id, stores the bytes under
        // that id on the server and keeps a copy as 7.jpg in the app's files; only then does the
        // activity finish.
        assertEquals("native JavaImageUpdateNativeSuc(/7)", awaitNative("JavaImageUpdateNativeSuc"));
        assertTrue(StubServers.icons.get("7").length > 0);
        assertTrue(new File(icon.getFilesDir(), "7.jpg").isFile());
        assertTrue(icon.isFinishing());
    }

    @Test
    public void aPhotoIsCroppedBeforeItIsUploaded() throws Exception {
        game.startImageActivity(8);
        phone.settle(0);
        phone.top().findViewById(R.id.camera).performClick();
        phone.settle(0);
        phone.pick(image());
        // A camera picture first goes to a crop intent, the second one sent, and only the second
        // pick is uploaded.
        assertEquals("com.android.camera.action.CROP", phone.sent.get(1).getAction());
        phone.pick(image());
        assertEquals("native JavaImageUpdateNativeSuc(/8)", awaitNative("JavaImageUpdateNativeSuc"));
    }

    @Test
    public void leavingTellsTheGame() {
        game.startImageActivity(9);
        phone.settle(0);
        Activity icon = phone.top();
        // The exit button notifies the game once through JavaCamerac and finishes.
        icon.findViewById(R.id.exitbtn).performClick();
        assertEquals(1, nativeCalls("JavaCamerac").size());
        assertTrue(icon.isFinishing());
    }
}
