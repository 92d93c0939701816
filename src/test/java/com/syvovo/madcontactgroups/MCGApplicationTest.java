/*
 * Checks that TRIM_MEMORY_UI_HIDDEN, sent to the application while the group editor is stopped,
 * makes the editor set result code 202 once it comes back to the foreground.
 */
package com.syvovo.madcontactgroups;

import android.content.ComponentCallbacks2;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Memory trimmed while the app was in the background. */
public class MCGApplicationTest extends AppTestBase {
    @Test
    public void memoryTrimmedWhileStoppedMakesTheEditorAskForAReload() throws Exception {
        main.findViewById(R.id.btnNewGroup).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<EditGroup> editor = Robolectric.buildActivity(EditGroup.class, intent).setup();
        settle();
        editor.pause().stop();
        // The trim is sent between stop and restart so that it lands while the editor is in the
        // background.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        editor.restart().start().resume();
        assertEquals(202, shadowOf(editor.get()).getResultCode());
    }
}
