/*
 * Robolectric tests of pairing a parent with a baby. MainActivity's parent button starts
 * QrCodeScanner for a result, AppHost.scanCode gives the scanner a code and hands its result back
 * to main, and the tests then read "MyPref". There they check the "!"-separated id list
 * "mGUIDsStr", the matching name list "mNamesStr" and the chosen "UUID". The tests cover valid and
 * rejected codes, default names, duplicate ids, the limit of ten babies, and picking a saved baby
 * from the scanner's popup menu, which returns result code 222.
 */
package com.mitazo.welvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A back-facing camera at id 0 gives the scanner a camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    /** Main screen -> scanner -> scanned code back to the main screen, as the system passes it. */
    private MainActivity scan(String code) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonParent).performClick();
        assertEquals(QrCodeScanner.class.getName(),
                shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // The scanner finishes after any scanned code, whether main accepts it or not.
        assertTrue(AppHost.scanCode(main, code).isFinishing());
        return main;
    }

    @Test
    public void scannedCodeAddsTheBabyAndOpensParentMode() throws Exception {
        String id = "4f2a9c31d0b7";
        // A valid code is the id, "_" and the id's String.hashCode(); only the part before "_" is
        // stored.
        MainActivity main = scan(id + "_" + id.hashCode());
        assertEquals(id, prefs.getString("UUID", ""));
        // A new id goes in front, followed by "!" and the old list. On an empty list this leaves
        // the trailing "!"; with "aaaaaaaa!bbbbbbbb" it gives "cccccccc!aaaaaaaa!bbbbbbbb".
        assertEquals(id + "!", prefs.getString("mGUIDsStr", ""));
        // The first baby gets the default name with number 1, added in front in the same way as
        // the id.
        assertEquals("Имя ребенка 1!", prefs.getString("mNamesStr", ""));
        assertEquals(parent_act.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badCodesSaveNothing() throws Exception {
        // 12345 is not the hash of the id, so the code is refused: nothing is saved, and
        // parent_act never appears among the started intents.
        MainActivity main = scan("4f2a9c31d0b7_12345");
        assertEquals("", prefs.getString("mGUIDsStr", ""));
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertTrue(!started.toString().contains("parent_act"));
        }

        // without "_" the scanner opens again
        main = scan("4f2a9c31d0b7");
        // A code without "_" is refused, and main starts the scanner for a result again.
        assertEquals(QrCodeScanner.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("", prefs.getString("mGUIDsStr", ""));
    }

    @Test
    public void newBabiesTakeTheLowestFreeNameAndTheListKeepsTen() throws Exception {
        // Number 2 is already taken, so the new baby gets number 1, the lowest free one; "Tom"
        // takes no number.
        prefs.edit().putString("mGUIDsStr", "aaaaaaaa!bbbbbbbb").putString("mNamesStr", "Имя ребенка 2!Tom").commit();
        scan("cccccccc_" + "cccccccc".hashCode());
        assertEquals("cccccccc!aaaaaaaa!bbbbbbbb", prefs.getString("mGUIDsStr", ""));
        assertEquals("Имя ребенка 1!Имя ребенка 2!Tom", prefs.getString("mNamesStr", ""));
        // a known id is not added twice
        scan("aaaaaaaa_" + "aaaaaaaa".hashCode());
        // Scanning an id that is already known leaves the lists as they were and only selects that
        // id as UUID.
        assertEquals("cccccccc!aaaaaaaa!bbbbbbbb", prefs.getString("mGUIDsStr", ""));
        assertEquals("aaaaaaaa", prefs.getString("UUID", ""));

        // Nine new ids on top of three give twelve, but only ten remain, with the newest one,
        // "dddddd08", first.
        for (int i = 0; i < 9; i++) {
            String id = "dddddd0" + i;
            scan(id + "_" + id.hashCode());
        }
        String[] ids = prefs.getString("mGUIDsStr", "").split("!");
        assertEquals(10, ids.length);
        assertEquals("dddddd08", ids[0]);
        // The name list is cut to the same count as the ids; lists of different lengths would be
        // cleared by MainActivity on its next start.
        assertEquals(10, prefs.getString("mNamesStr", "").split("!").length);
    }

    @Test
    public void savedBabyPickedFromTheMenuOpensParentMode() {
        prefs.edit().putString("mGUIDsStr", "aaaaaaaa!bbbbbbbb").putString("mNamesStr", "Anna!Boris").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonParent).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        QrCodeScanner scanner = Robolectric.buildActivity(QrCodeScanner.class, request.intent).setup().get();

        // The saved-babies button sits in the action bar's custom view and is visible only when
        // saved ids exist.
        View saved = scanner.getSupportActionBar().getCustomView().findViewById(R.id.buttonSaved);
        assertEquals(View.VISIBLE, saved.getVisibility());
        saved.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Menu items follow the id list's order, so index 1 holds the second baby's name.
        assertEquals("Boris", popup.getMenu().getItem(1).getTitle().toString());
        // Calls the registered listener directly, as a tap on the item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));

        assertEquals(222, shadowOf(scanner).getResultCode());
        shadowOf(main).receiveResult(request.intent, 222, shadowOf(scanner).getResultIntent());
        // With result code 222, main takes the plain id from the "QR_CODE" extra as UUID and opens
        // parent mode, with no "_" part to check.
        assertEquals("bbbbbbbb", prefs.getString("UUID", ""));
        assertEquals(parent_act.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuListsIdsWhenTheListsDisagreeAndItsPlaceholderDoesNothing() {
        // Two ids but one name, so the menu lists ids. The scanner is built here without
        // MainActivity, so the lists are not cleared first.
        prefs.edit().putString("mGUIDsStr", "aaaaaaaa!bbbbbbbb").putString("mNamesStr", "Anna").commit();
        QrCodeScanner scanner = Robolectric.buildActivity(QrCodeScanner.class).setup().get();
        scanner.onMenu(new View(scanner));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("bbbbbbbb", popup.getMenu().getItem(1).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        // The id found by matching the title is returned in the "QR_CODE" extra.
        assertEquals("bbbbbbbb", shadowOf(scanner).getResultIntent().getStringExtra("QR_CODE"));

        prefs.edit().putString("mGUIDsStr", "").putString("mNamesStr", "").commit();
        scanner = Robolectric.buildActivity(QrCodeScanner.class).setup().get();
        // With both lists empty the saved-babies button is hidden, but onMenu can still be called
        // directly.
        assertEquals(View.GONE, scanner.getSupportActionBar().getCustomView().findViewById(R.id.buttonSaved).getVisibility());
        scanner.onMenu(new View(scanner));
        popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("- - -", popup.getMenu().getItem(0).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        // The "- - -" placeholder matches no id, so no result is set and the code stays
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }
}
