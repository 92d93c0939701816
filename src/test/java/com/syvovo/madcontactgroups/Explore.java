package com.syvovo.madcontactgroups;

import android.app.Dialog;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Explore extends AppTestBase {
    @Test
    public void explore() throws Exception {
        GroupButtons popup = tapGroup("alex@gmail.com", "Work");
        settle();
        popup.findViewById(R.id.emailbtn).performClick();
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d + " showing " + (d != null && d.isShowing()));
        if (d != null) screenshot(d.getWindow().getDecorView(), "emaildlg");
    }
}
