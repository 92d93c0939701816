/*
 * Checks the activity that answers another app's request for a group photo. Given a file name in
 * the requestedFile extra, it returns RESULT_OK with a content URI from the app's FileProvider for
 * that file under files/group_photos. For a missing file, or a name that leads out of that folder,
 * it returns RESULT_CANCELED. Each test writes its own files into the application's files
 * directory first.
 */
package com.syvovo.madcontactgroups;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Another app asks for a group photo. */
@RunWith(RobolectricTestRunner.class)
public class ShareGroupPhotosTest {
    private static Activity ask(String requestedFile) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareGroupPhotos.class).putExtra("requestedFile", requestedFile);
        // setup runs the activity through its start, so its result is already set when it is
        // returned.
        return Robolectric.buildActivity(ShareGroupPhotos.class, intent).setup().get();
    }

    @Test
    public void aStoredGroupPhotoComesBackAsAReadableContentUri() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "group_photos");
        dir.mkdirs();
        byte[] photo = {1, 2, 3, 4};
        try (FileOutputStream out = new FileOutputStream(new File(dir, "groupPhoto5"))) {
            out.write(photo);
        }
        Activity share = ask("groupPhoto5");
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        Intent result = shadowOf(share).getResultIntent();
        assertEquals("content", result.getData().getScheme());
        assertEquals("com.syvovo.madcontactgroups.fileprovider", result.getData().getAuthority());
        // Reading through the resolver proves that the URI leads to the stored bytes, not only
        // that it has the right form.
        try (InputStream in = share.getContentResolver().openInputStream(result.getData())) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void aMissingFileOrANameOutsideTheFolderIsRefused() throws Exception {
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "group_photos").mkdirs();
        // A real file one level above group_photos, so "../x" is refused for leaving the folder,
        // not for being missing.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "x").createNewFile();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ask("groupPhoto9")).getResultCode());
        Activity outside = ask("../x");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(outside).getResultCode());
        // Even a refusal carries a result intent, but one without data.
        assertEquals(null, shadowOf(outside).getResultIntent().getData());
    }
}
