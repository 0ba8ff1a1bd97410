/*
 * Checks the widget provider through the broadcasts the home screen sends. A save from the
 * settings screen stores preferences keyed by widget id and redraws the widget. An update
 * broadcast redraws from the stored settings and wires a tap to the settings screen. A delete
 * removes the saved PNG, and the count leaves out widgets that are placed but not saved.
 */
package jp.valsadex.widget.shortcutimage;

import static jp.valsadex.widget.shortcutimage.HomeScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gallery.GalleryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WidgetBaseTest
{
    @Before
    public void setUp() throws Exception
    {
        newProcess();
        // placeAndSave picks a content URI, which needs the gallery provider registered.
        Robolectric.setupContentProvider(GalleryProvider.class, GalleryProvider.AUTHORITY);
    }

    /** What the home screen sends the provider. */
    static void broadcast(Intent intent)
    {
        // Naming the component delivers the broadcast to WidgetBase, and idling the main looper
        // runs its onReceive.
        app().sendBroadcast(intent.setComponent(new ComponentName(app(), WidgetBase.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveStoresSettingsAndRefreshesWidget() throws Exception
    {
        WidgetSettingActivity activity = placeAndSave("Beach");
        int id = activity.mAppWidgetId;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Settings keys take the form setting.<id>.<field>. size.sampling holds 400, the entry
        // that is selected when no size is stored.
        assertEquals("Beach", prefs.getString("setting." + id + ".name.widget", null));
        assertEquals("beach.png", prefs.getString("setting." + id + ".name.display", null));
        assertEquals(400, prefs.getInt("setting." + id + ".size.sampling", 0));
        // After a save, the not-yet-saved list is empty text rather than absent.
        assertEquals("", prefs.getString("list.invalid.id", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra("appWidgetId", -1));
        assertTrue(activity.isFinishing());

        View widget = shadowOf(widgets()).getViewFor(id);
        assertEquals("Beach", ((TextView) widget.findViewById(R.id.widgetName)).getText().toString());
        // The widget's picture is 400 wide, the same as the saved 400x200 render.
        assertEquals(400, ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widgetImage)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void updateBroadcastRedrawsAndTapOpensSettings() throws Exception
    {
        int id = placeAndSave("Beach").mAppWidgetId;
        WidgetSettings settings = new WidgetSettings(app(), id);
        settings.useName = false;
        // useName is turned off in preferences only, so the widget shows the change only if the
        // update broadcast reads the stored settings.
        settings.saveToPreferences(app(), id);

        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        View widget = shadowOf(widgets()).getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.widgetName).getVisibility());
        assertNotNull(((ImageView) widget.findViewById(R.id.widgetImage)).getDrawable());

        // The click fires the PendingIntent that updateWidget set, which starts the settings
        // screen with the id and launch.widget.
        widget.findViewById(R.id.widgetRoot).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(WidgetSettingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(started.getBooleanExtra("launch.widget", false));
    }

    @Test
    public void deletedWidgetLosesItsPicture() throws Exception
    {
        int id = placeAndSave("Beach").mAppWidgetId;
        File png = savedPngFile(id);
        assertTrue(png.exists());

        // onDeleted passes the id to WidgetImages.deleteImage, and the PNG is gone afterwards.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertFalse(png.exists());
    }

    @Test
    public void countLeavesOutWidgetsNotYetSaved() throws Exception
    {
        placeAndSave("Beach");
        // The second widget is placed and opened but never saved, so it stays in the invalid list
        // and isn't counted.
        open(configure(placeWidget()));
        assertEquals(1, WidgetBase.countWidgets(app()));

        newProcess();
        // The count is still 1 after the licence store is rebuilt, so the not-yet-saved ids are
        // read back from preferences.
        assertEquals(1, WidgetBase.countWidgets(app()));
    }
}
