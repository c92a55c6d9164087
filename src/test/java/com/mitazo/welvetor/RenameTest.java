/*
 * Checks renaming the baby on the parent screen. The current UUID aaaaaaaa is named Anna and
 * bbbbbbbb is named Boris, stored as '!'-separated lists in MyPref. The two-letter name Al and the
 * taken name Boris both draw the name_already_used toast and leave the list as it was. Masha is
 * saved in Anna's slot, draws name_saved, and the field loses focus.
 */
package com.mitazo.welvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RenameTest {
    private my_sound service;

    @After
    public void tearDown() throws InterruptedException {
        AppHost.stopSoundThreads(service);
    }

    @Test
    public void renamingRejectsShortAndTakenNamesAndSavesAGoodOne() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Written before the service is bound and the activity is built, so both start from these
        // lists.
        prefs.edit().putString("UUID", "aaaaaaaa").putString("mGUIDsStr", "aaaaaaaa!bbbbbbbb")
                .putString("mNamesStr", "Anna!Boris").commit();
        service = AppHost.bindSoundService();
        parent_act parent = Robolectric.buildActivity(parent_act.class).setup().get();
        EditText name = parent.findViewById(R.id.textBabyName);
        assertEquals("Anna", name.getText().toString());

        name.setText("Al");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(parent.getString(R.string.name_already_used), ShadowToast.getTextOfLatestToast());
        name.setText("Boris");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(parent.getString(R.string.name_already_used), ShadowToast.getTextOfLatestToast());
        assertEquals("Anna!Boris", prefs.getString("mNamesStr", ""));

        // Focus is given first so that the final assertFalse shows that saving took it away.
        name.requestFocus();
        name.setText("Masha");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(parent.getString(R.string.name_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Masha!Boris", prefs.getString("mNamesStr", ""));
        assertFalse(name.hasFocus());
    }
}
