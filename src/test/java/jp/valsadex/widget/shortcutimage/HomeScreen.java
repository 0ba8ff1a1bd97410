package jp.valsadex.widget.shortcutimage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import gallery.GalleryProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Test helper that plays the home screen: places widgets of WidgetBase and starts their configure
 * activity as a new process would.
 */
final class HomeScreen
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static AppWidgetManager widgets()
    {
        return AppWidgetManager.getInstance(app());
    }

    /** A new process: Robolectric keeps static fields between tests, preferences it clears. */
    static void newProcess() throws Exception
    {
        Field instance = LicenseStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static int placeWidget()
    {
        return shadowOf(widgets()).createWidget(WidgetBase.class, R.layout.widget);
    }

    /** The configure intent for a placed widget, to the activity that the provider's xml names. */
    static Intent configure(int appWidgetId) throws Exception
    {
        XmlResourceParser xml = app().getResources().getXml(R.xml.widget_provider);
        while (xml.next() != XmlResourceParser.START_TAG)
        {
        }
        String activity = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app(), activity)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    }

    /** Starts the screen; the licence dialog, where it shows, is left open. */
    static ActivityController<WidgetSettingActivity> start(Intent intent)
    {
        return Robolectric.buildActivity(WidgetSettingActivity.class, intent).setup();
    }

    static AlertDialog licenseDialog()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Accepts the licence where the dialog asks. */
    static void acceptLicense()
    {
        AlertDialog dialog = licenseDialog();
        if (dialog != null)
        {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the screen and accepts the licence where it asks. */
    static WidgetSettingActivity open(Intent intent)
    {
        WidgetSettingActivity activity = start(intent).get();
        acceptLicense();
        return activity;
    }

    /** Where the screen saves the widget's PNG for this id. */
    static File savedPngFile(int id)
    {
        return new File(app().getFilesDir(), String.format("widget_image%02d.png", id));
    }

    /** A real PNG of the given size, written where the gallery stand-in serves it. */
    static File picture(String name, int width, int height) throws Exception
    {
        File file = new File(app().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Presses Select and answers the picker with the given picture. */
    static void pick(WidgetSettingActivity activity, Uri picture)
    {
        activity.findViewById(R.id.buttonSelectFile).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** Places a widget, gives it a 300x150 picture and the name, and saves. */
    static WidgetSettingActivity placeAndSave(String name) throws Exception
    {
        int id = placeWidget();
        WidgetSettingActivity activity = open(configure(id));
        pick(activity, GalleryProvider.uriFor(picture("beach.png", 300, 150)));
        activity.nameEdit.setText(name);
        activity.findViewById(R.id.buttonSave).performClick();
        awaitRefresh();
        return activity;
    }

    /** Waits for the widget refreshes that the screen ran on their own threads. */
    static void awaitRefresh() throws InterruptedException
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread instanceof WidgetSettingThread)
            {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
