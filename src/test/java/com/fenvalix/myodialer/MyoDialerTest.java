/*
 * Drives the main screen through Robolectric: the four gesture slots read from the "MyoDialer"
 * preferences, filling a slot from the phone's contacts app, clearing one on long press, and the
 * settings screen whose "rejectcall" box swaps the in-call panel. The contacts app is played by a
 * picker activity registered with the package manager plus the Contacts provider, which answers
 * every query with the cursor in pickedRow. Each test writes the slots and adds the contacts app
 * before open() builds the screen, then reads rows by list position.
 */
package com.fenvalix.myodialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MyoDialerTest {
    /**
     * Static because Robolectric creates the Contacts provider itself; addContactsApp sets this
     * cursor before the screen queries it.
     */
    private static Cursor pickedRow;

    /** The phone's contacts app, answering the picked row. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uri, projection and selection are ignored, so the columns the screen can read are
            // only those the cursor was built with.
            return pickedRow;
        }

        /**
         * The remaining members only satisfy ContentProvider; the tests only query.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private SharedPreferences storage;
    /**
     * Kept so a test can recreate the activity and reach the current instance's shadow.
     */
    private ActivityController<MyoDialer> controller;
    /**
     * Must be looked up again after a recreate, since the new activity has its own list.
     */
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Slots live as name<i> and number<i> for i from 0 to 3; only slot 1 is written here, as
        // Ann at 555-0101, so row 0 has no keys and shows the touch_assign prompt.
        storage = app.getSharedPreferences("MyoDialer", Context.MODE_PRIVATE);
        storage.edit().putString("name1", "Ann").putString("number1", "555-0101").commit();
    }

    private MyoDialer open() {
        // setup() carries the activity through create, start, resume and visible, so the list has
        // laid out its rows before it is looked up.
        controller = Robolectric.buildActivity(MyoDialer.class).setup();
        list = (ListView) controller.get().findViewById(R.id.listView);
        return controller.get();
    }

    /** The phone's contacts app, whose picked row holds "Bob" and "555-0199" under these columns. */
    private void addContactsApp(String... columns) throws Exception {
        // The filter is what counts: ACTION_PICK with the default category and the phone-contact
        // MIME type lets the screen's pick intent resolve to this component.
        ComponentName picker = new ComponentName("com.android.contacts", "com.android.contacts.Picker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(Phone.CONTENT_TYPE);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // The caller picks the column names while the values stay fixed: DISPLAY_NAME and NUMBER
        // give Bob at 555-0199, while DISPLAY_NAME and LABEL leave no number column to read.
        MatrixCursor row = new MatrixCursor(columns);
        row.addRow(new Object[]{"Bob", "555-0199"});
        pickedRow = row;
    }

    private TextView text(int row, int id) {
        // Row positions equal slot indexes because all four rows fit on screen.
        return (TextView) list.getChildAt(row).findViewById(id);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void mainScreenShowsTheSlotsAndTheEnabledPanelAndStartsTheService() {
        MyoDialer activity = open();
        assertEquals(4, list.getChildCount());
        // An empty slot shows the prompt in text2 and hides text1; a filled slot shows the name in
        // text1 and the number in text2.
        assertEquals(app.getString(R.string.touch_assign), text(0, android.R.id.text2).getText().toString());
        assertEquals(View.GONE, text(0, android.R.id.text1).getVisibility());
        assertEquals("Ann", text(1, android.R.id.text1).getText().toString());
        assertEquals("555-0101", text(1, android.R.id.text2).getText().toString());
        // Row i shows gesture i+1's picture; the drawable's shadow records the resource it was
        // created from.
        int[] gestures = {R.drawable.gesture1, R.drawable.gesture2, R.drawable.gesture3, R.drawable.gesture4};
        for (int i = 0; i < 4; i++) {
            ImageView gesture = (ImageView) list.getChildAt(i).findViewById(R.id.gesture);
            assertEquals(gestures[i], shadowOf(gesture.getDrawable()).getCreatedFromResId());
        }

        // With the defaults just applied and nothing changed, the enabled panel shows and the
        // disabled one is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.act_enabled_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.act_disabled_main).getVisibility());
        assertEquals(MyoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Nothing in the test writes "rejectcall", so its presence shows that opening the screen
        // applied the settings' defaults.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("rejectcall"));
    }

    @Test
    public void aPickedContactFillsTheTappedRowEvenAfterTheViewIsRebuilt() throws Exception {
        addContactsApp(Phone.DISPLAY_NAME, Phone.NUMBER);
        open();
        // Tapping row 2 starts the pick for a result; its request code is kept to answer it after
        // the rebuild.
        list.performItemClick(list.getChildAt(2), 2, 2);
        IntentForResult pick = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // recreate() destroys the activity and builds a new one, as a rotation would, so the
        // result must still land in slot 2 of the fresh screen.
        controller.recreate();
        list = (ListView) controller.get().findViewById(R.id.listView);
        shadowOf(controller.get()).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        // Runs whatever the main looper has queued before the row is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Bob", text(2, android.R.id.text1).getText().toString());
        assertEquals("555-0199", text(2, android.R.id.text2).getText().toString());
        // The picked contact is stored under the tapped index: name2 and number2.
        assertEquals("Bob", storage.getString("name2", null));
        assertEquals("555-0199", storage.getString("number2", null));
        // Read with a default of true, so the check passes only if the key was written and holds
        // false.
        assertFalse(storage.getBoolean("saveAdapterIndex", true));
    }

    @Test
    public void withoutAContactsAppTheTapShowsAnError() {
        open();
        // No contacts app was added, so the pick intent resolves to nothing: an error dialog shows
        // and no activity is started for a result.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(app.getString(R.string.contact_intent_error), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void anUnreadableNumberShowsAnErrorAndSavesNothing() throws Exception {
        // With LABEL in place of NUMBER the number cannot be read from the picked row.
        addContactsApp(Phone.DISPLAY_NAME, Phone.LABEL);
        open();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // receiveResult pairs the result with the intent that was started, so no request code is
        // needed here.
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        assertEquals(app.getString(R.string.number_get_error), message(ShadowAlertDialog.getLatestAlertDialog()));
        // The failed read leaves slot 0 without a stored name.
        assertFalse(storage.contains("name0"));
    }

    @Test
    public void aLongPressRemovesAFilledRowOnlyAfterYes() {
        open();
        // Row 0 is empty, so a long press on it opens no dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The question names the contact, so the message is remove_contact formatted with "Ann".
        assertEquals(app.getString(R.string.remove_contact, "Ann"), message(dialog));
        // The negative button keeps the slot: row 1 still shows Ann afterwards.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann", text(1, android.R.id.text1).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        // The positive button removes both keys of slot 1 and the row goes back to the prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.touch_assign), text(1, android.R.id.text2).getText().toString());
        assertFalse(storage.contains("name1"));
        assertFalse(storage.contains("number1"));
    }

    @Test
    public void theSettingsItemOpensTheCheckBoxesThatFlipThePanel() {
        MyoDialer activity = open();
        // RoboMenu is a menu that needs no window, so the activity can inflate into it directly.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(app.getString(R.string.settings), menu.findItem(R.id.settings).getTitle().toString());
        // The click goes through onOptionsItemSelected; true means the settings item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // The settings screen is built from the very intent the menu started.
        PreferenceScreen screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get()
                .getPreferenceScreen();
        // Five check boxes in exactly this order.
        String[] keys = {"rejectcall", "ringmyo", "speaker", "autoconnect", "datacollection"};
        assertEquals(keys.length, screen.getPreferenceCount());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], ((CheckBoxPreference) screen.getPreference(i)).getKey());
        }

        CheckBoxPreference inCallGestures = (CheckBoxPreference) screen.findPreference("rejectcall");
        // setChecked writes "rejectcall" to the default preferences; the main screen, still open,
        // swaps its panels at once, with no restart or looper idle in between.
        inCallGestures.setChecked(false);
        assertEquals(View.GONE, activity.findViewById(R.id.act_enabled_main).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.act_disabled_main).getVisibility());
        inCallGestures.setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.act_enabled_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.act_disabled_main).getVisibility());
    }
}
