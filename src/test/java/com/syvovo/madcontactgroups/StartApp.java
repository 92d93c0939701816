/*
 * Launches MainActivity with the package's launch intent on the sample contacts and waits for its
 * background loads. It then draws the window to target/screenshot.png and prints each section and
 * its group rows to standard output. It asserts nothing. Native graphics mode and the fixed
 * 360x640dp xhdpi qualifiers make the bitmap real pixels of a known size.
 */
package com.syvovo.madcontactgroups;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, on the sample contacts, and writes what the screen shows
 * to target/screenshot.png. Run alone: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The provider is filled before the activity is built, so the activity's first load sees
        // the sample contacts.
        SampleContacts.fill(context, "stubs/sample_contacts.txt", com.android.providers.contacts.ContactsProvider.class);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Polls up to 200 times at 50 ms, about 10 seconds, until all three load flags are set;
        // each round idles the main looper so that work posted there runs. If time runs out, the
        // screenshot is taken anyway.
        for (int i = 0; i < 200 && !(MainActivity.contactsLoaded && MainActivity.emailsLoaded && MainActivity.smsLoaded); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the configured screen
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ExpandableListView list = activity.findViewById(R.id.elvGroups);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            System.out.println("[" + ((TextView) groups.getGroupView(g, true, null, list).findViewById(R.id.tvSectionHeader)).getText() + "]");
            for (int c = 0; c < groups.getChildrenCount(g); c++) {
                View row = groups.getChildView(g, c, false, null, list);
                System.out.println("  " + ((TextView) row.findViewById(R.id.tvGroupName)).getText() + " - "
                        + ((TextView) row.findViewById(R.id.tvMembers)).getText());
            }
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
