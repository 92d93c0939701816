/*
 * Answers a request for a file from the app's private group_photos directory, then finishes at
 * once. If the named file exists and resolves inside that directory, it returns RESULT_OK with a
 * FileProvider content URI and a temporary read grant. Otherwise it returns RESULT_CANCELED. Any
 * exception is logged, and then no result is set, so the caller gets the activity's default
 * cancelled result.
 */
package com.syvovo.madcontactgroups;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

public class ShareGroupPhotos extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent("com.syvovo.madcontactgroups.ACTION_RETURN_FILE");
        String requestedFile = getIntent().getStringExtra("requestedFile");

        try {
            File file;
            Uri fileProvider;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            File photoDir = new File(getFilesDir() + "/group_photos/");
            // A missing "requestedFile" extra makes this constructor throw, which lands in the
            // catch below.
            file = new File(photoDir, requestedFile);

            if(file.exists() && isInDirectory(photoDir, file)) {
                fileProvider = FileProvider.getUriForFile(ShareGroupPhotos.this, "com.syvovo.madcontactgroups.fileprovider", file);

                // The grant lets the receiving app read this one URI without access to the rest of
                // the directory.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(fileProvider, getContentResolver().getType(fileProvider));
                setResult(RESULT_OK, intent);
            } else {
                intent.setDataAndType(null, "");
                setResult(RESULT_CANCELED, intent);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        finish();
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name such as "../x" resolves outside
     * the directory and fails. The added separator stops a sibling such as "group_photos2" from
     * passing the prefix test.
     */
    private static boolean isInDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }
}
