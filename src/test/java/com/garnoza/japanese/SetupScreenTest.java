/*
 * Checks the setup screen's three buttons on a fresh MainActivity per test. Each click is followed
 * by reading the next activity started through Robolectric's shadow, which is null if the click
 * started none. The picker test instead watches the input-method manager's calls through ImeHost,
 * and @After puts the manager's static cache back.
 */
package com.garnoza.japanese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 3: the setup screen's buttons ask the system for its input-method screens. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity.
     */
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    Intent click(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @After
    public void unwatch() throws Exception {
        // Runs even when a test never watched, which is harmless because it only writes null.
        ImeHost.unwatchInputMethodManager();
    }

    @Test
    public void enableOpensInputMethodSettingsAsNewTask() {
        Intent intent = click(R.id.enableButton);
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, intent.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void chooseShowsThePicker() throws Exception {
        List<String> calls = ImeHost.watchInputMethodManager();
        // No activity starts. The picker is requested from the input-method manager, and that
        // request is the one recorded call.
        assertNull(click(R.id.chooseButton));
        assertEquals(Arrays.asList("showInputMethodPickerFromClient"), calls);
    }

    @Test
    public void layoutOpensSubtypeSettingsWithTheIdOnlyWhenEnabled() {
        Intent intent = click(R.id.layoutButton);
        assertEquals(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS, intent.getAction());
        // With no enabled input methods, the intent carries no id extra and still has the title.
        assertFalse(intent.hasExtra(Settings.EXTRA_INPUT_METHOD_ID));
        assertEquals(activity.getString(R.string.enableLayout), intent.getStringExtra(Intent.EXTRA_TITLE));

        InputMethodInfo mine = new InputMethodInfo(activity.getPackageName(),
            GarnozaInputMethodService.class.getName(), "mine", null);
        InputMethodInfo other = new InputMethodInfo("other.ime", "other.ime.Service", "other", null);
        // Another entry is listed first, so the id that is put must be the one for this app's
        // service rather than simply the first in the list.
        shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
            .setEnabledInputMethodInfoList(Arrays.asList(other, mine));
        intent = click(R.id.layoutButton);
        assertTrue(intent.hasExtra(Settings.EXTRA_INPUT_METHOD_ID));
        assertEquals(mine.getId(), intent.getStringExtra(Settings.EXTRA_INPUT_METHOD_ID));
    }
}
