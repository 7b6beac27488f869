/*
 * Launches the app through Phone with the camera already granted, and checks that the launcher
 * lands on HomeActivity showing four buttons, each with its expected label.
 */
package com.synonia.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheHomeScreenWithItsFourButtons() {
        Screens.grantCamera();
        Activity home = new Phone().launch();

        assertEquals(HomeActivity.class, home.getClass());
        int[] buttons = {R.id.button_new_bill, R.id.button_join_bill, R.id.button_saved_bills, R.id.button_options};
        String[] labels = {"New bill", "Join bill", "Saved bills", "Options"};
        // The id and label arrays are read in step, so an added button needs an entry at the same
        // index in both.
        for (int i = 0; i < buttons.length; i++) {
            TextView button = home.findViewById(buttons[i]);
            assertEquals(labels[i], button.getText().toString());
            assertTrue(button.isShown());
        }
    }
}
