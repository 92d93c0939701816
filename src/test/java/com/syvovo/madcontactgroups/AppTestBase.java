package com.syvovo.madcontactgroups;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app on the sample contacts and drives it as a person would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    protected Application app;
    protected Map<String, Long> groupIds;
    protected MainActivity main;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        groupIds = SampleContacts.fill(app, "stubs/sample_contacts.txt");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MainActivity.contactsLoaded && MainActivity.emailsLoaded && MainActivity.smsLoaded);
    }

    protected interface Condition {
        boolean holds();
    }

    /** Runs the main looper, and lets background tasks run, until the condition holds. */
    protected static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.holds(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (!condition.holds())
            throw new AssertionError("timed out");
    }

    /** Lets delays, animations and background tasks run for a while. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Taps the group of that account and title in the main list; returns the popup it opens. */
    protected GroupButtons tapGroup(String account, String title) {
        ExpandableListView list = main.findViewById(R.id.elvGroups);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int g = MainActivity.groupNames.indexOf(account);
        for (int c = 0; c < adapter.getChildrenCount(g); c++) {
            if (((MainActivity.GroupData) adapter.getChild(g, c)).title.equals(title)) {
                View row = adapter.getChildView(g, c, false, null, list);
                list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
                return Robolectric.buildActivity(GroupButtons.class, intent).setup().get();
            }
        }
        throw new AssertionError("no group " + title);
    }

    /** The activity that this one started for a result, created and shown. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
