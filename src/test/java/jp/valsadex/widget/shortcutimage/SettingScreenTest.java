/*
 * Checks how the settings screen starts and how its controls behave under Robolectric. It covers
 * the configure flow that marks a placed widget as not yet saved, the licence dialog accepted once
 * per app version, rejecting or cancelling that dialog, the name preview, and edits kept across
 * recreation. Each test first clears the static licence store; Robolectric clears the preferences
 * itself.
 */
package jp.valsadex.widget.shortcutimage;

import static jp.valsadex.widget.shortcutimage.HomeScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import gallery.GalleryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingScreenTest
{
    @Before
    public void setUp() throws Exception
    {
        // Without this, a licence store built by an earlier test would stay in the static field.
        newProcess();
    }

    @Test
    public void placedWidgetOpensSettingsMarkedNotYetSaved() throws Exception
    {
        int id = placeWidget();
        WidgetSettingActivity activity = open(configure(id));

        assertNotNull(activity.findViewById(R.id.spinnerSampleSize));
        assertFalse(activity.isFinishing());
        // list.invalid.id holds the placed id as text until Save, which empties it.
        assertEquals("" + id, PreferenceManager.getDefaultSharedPreferences(app()).getString("list.invalid.id", null));
        // The result is canceled, with the id, until Save, so leaving the screen without saving
        // doesn't add the widget on the home screen.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // An intent with no widget id makes the screen finish at once.
        assertTrue(open(new Intent(app(), WidgetSettingActivity.class)).isFinishing());
    }

    @Test
    public void licenseAcceptedOncePerVersion() throws Exception
    {
        WidgetSettingActivity activity = start(configure(placeWidget())).get();
        AlertDialog dialog = licenseDialog();
        // The dialog's title and message come from the string resources.
        assertEquals(app().getString(R.string.license_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app().getString(R.string.license_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // Accepting stores the app's version code, 1 here, under license_accept_version.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("license_accept_version", 0));

        // A new process at the same version finds the stored acceptance, so no dialog shows.
        newProcess();
        start(configure(placeWidget()));
        assertNull(licenseDialog());

        // Raising versionCode to 2 makes the stored 1 out of date, so the dialog asks again.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        start(configure(placeWidget()));
        assertNotNull(licenseDialog());
    }

    @Test
    public void licenseRejectOrCancelFinishes() throws Exception
    {
        WidgetSettingActivity rejected = start(configure(placeWidget())).get();
        // The negative button finishes the screen.
        licenseDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rejected.isFinishing());

        WidgetSettingActivity cancelled = start(configure(placeWidget())).get();
        licenseDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
        // Neither rejecting nor cancelling stores an acceptance, so the default 0 is read back.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app()).getInt("license_accept_version", 0));
    }

    @Test
    public void nameIsMirroredAndShownByTheBox() throws Exception
    {
        WidgetSettingActivity activity = open(configure(placeWidget()));
        activity.nameEdit.setText("Beach");
        // The name is copied into the preview's text view as it is typed.
        assertEquals("Beach", activity.<TextView>findViewById(R.id.textViewName).getText().toString());

        activity.useNameBox.setChecked(false);
        assertEquals(View.GONE, activity.findViewById(R.id.textViewName).getVisibility());
        activity.useNameBox.setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewName).getVisibility());
    }

    @Test
    public void editsSurviveRotation() throws Exception
    {
        Robolectric.setupContentProvider(GalleryProvider.class, GalleryProvider.AUTHORITY);
        int id = placeWidget();
        // Keeps the controller so that recreate() can rebuild the activity the way a configuration
        // change does.
        ActivityController<WidgetSettingActivity> controller = start(configure(id));
        acceptLicense();
        WidgetSettingActivity activity = controller.get();
        pick(activity, GalleryProvider.uriFor(picture("beach.png", 300, 150)));
        activity.nameEdit.setText("Beach");
        activity.useNameBox.setChecked(false);
        activity.originalSizeBox.setChecked(true);
        activity.antialiasBox.setChecked(true);
        activity.sampleSizeSpinner.setSelection(0);

        // recreate() passes the saved instance state to a new activity. The asserts below check
        // each edit, the picked file and the enabled Save button.
        WidgetSettingActivity rotated = controller.recreate().get();
        assertNotSame(activity, rotated);
        assertEquals("Beach", rotated.nameEdit.getText().toString());
        assertEquals(activity.mFileName, rotated.mFileName);
        assertEquals(activity.mStoragePath, rotated.mStoragePath);
        assertFalse(rotated.useNameBox.isChecked());
        assertTrue(rotated.originalSizeBox.isChecked());
        assertTrue(rotated.antialiasBox.isChecked());
        assertEquals(0, rotated.sampleSizeSpinner.getSelectedItemPosition());
        assertEquals("beach.png", rotated.selectFileButton.getText().toString());
        assertTrue(rotated.findViewById(R.id.buttonSave).isEnabled());
    }
}
