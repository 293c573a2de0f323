/*
 * Starts the app without asserting anything and prints what happens for a person to read.
 * setupScreen clicks the three setup buttons in order and prints each button's started intent and
 * extras along with the manager calls it made. keyboard starts an ImeHost for the layout given by
 * a system property, presses each key named in the keys property and prints a line after every
 * press.
 */
package com.garnoza.japanese;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way the system does: mvn test -Dtest=StartApp#setupScreen, or
 * mvn test -Dtest=StartApp#keyboard -Dlayout=1|2|3 -Dkeys="KeyK Space Enter ...".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @After
    public void unwatch() throws Exception {
        ImeHost.unwatchInputMethodManager();
    }

    @Test
    public void setupScreen() throws Exception {
        List<String> calls = ImeHost.watchInputMethodManager();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[] {R.id.enableButton, R.id.chooseButton, R.id.layoutButton}) {
            activity.findViewById(id).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                + (started == null ? "no activity" : started + " extras " + started.getExtras())
                + ", system calls " + calls);
            // Clearing after each print makes every line show only that button's own calls.
            calls.clear();
        }
    }

    @Test
    public void keyboard() {
        // Integer.getInteger falls back to layout 1 when the property is missing or is not a
        // number.
        ImeHost ime = new ImeHost(Integer.getInteger("layout", 1), EditorInfo.IME_ACTION_UNSPECIFIED);
        System.out.println(ime.line("start"));
        // An empty keys property splits to a single empty name, which the check below skips.
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty()) continue;
            ime.press(key);
            System.out.println(ime.line(key));
        }
    }
}
