/*
 * Checks how the settings screen handles a picked picture under Robolectric, with the gallery
 * provider registered. It covers picking, scaling by the size options, the preview, the widget's
 * PNG, restoring saved settings when reopened from the widget, going back, and rotation. Each test
 * starts with the static licence store cleared. The helpers read the preview's bitmap, the saved
 * PNG and the widget's own image view, and compare sizes as one string.
 */
package jp.valsadex.widget.shortcutimage;

import static jp.valsadex.widget.shortcutimage.HomeScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import gallery.GalleryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class PictureTest
{
    @Before
    public void setUp() throws Exception
    {
        // Clears the static licence store, so an instance built by an earlier test doesn't carry
        // over into this one.
        newProcess();
        // Registers the gallery provider, so the content URIs from GalleryProvider.uriFor resolve
        // to files in the cache directory.
        Robolectric.setupContentProvider(GalleryProvider.class, GalleryProvider.AUTHORITY);
    }

    static Bitmap preview(WidgetSettingActivity activity)
    {
        // An empty preview makes getBitmap throw NullPointerException, so the checks for an empty
        // preview read getDrawable directly instead.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    static Bitmap savedPng(int id)
    {
        // decodeFile gives null for a missing or undecodable file, and assertSize on that null
        // then throws rather than failing an assertion.
        return BitmapFactory.decodeFile(savedPngFile(id).getPath());
    }

    static Bitmap widgetPicture(int id)
    {
        // Reads the view that Robolectric keeps for the widget id, so this is the bitmap that
        // updateWidget set.
        ImageView image = shadowOf(widgets()).getViewFor(id).findViewById(R.id.widgetImage);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    static void assertSize(int width, int height, Bitmap bitmap)
    {
        // Joining each side into one string such as 400x200 shows both dimensions in a failure
        // message.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void pickedPictureIsScaledShownSavedAndNamed() throws Exception
    {
        int id = placeWidget();
        WidgetSettingActivity activity = open(configure(id));
        // Save stays disabled until a picture has been picked.
        assertFalse(activity.findViewById(R.id.buttonSave).isEnabled());

        pick(activity, GalleryProvider.uriFor(picture("beach.png", 300, 150)));

        // No stored size: the second entry, "High,400", is selected.
        assertSize(400, 200, preview(activity));
        // The PNG is already written on pick, before any Save. 300x150 scaled to the width of 400
        // keeps its 2:1 ratio, which gives 400x200.
        assertSize(400, 200, savedPng(id));
        assertEquals("beach.png", ((Button) activity.findViewById(R.id.buttonSelectFile)).getText().toString());
        // The stored path is the _data column that the gallery provider answers, which is the
        // file's absolute path.
        assertEquals(new File(app().getCacheDir(), "beach.png").getPath(), activity.mStoragePath);
        assertTrue(activity.findViewById(R.id.buttonSave).isEnabled());
    }

    @Test
    public void unreadablePictureGivesToast() throws Exception
    {
        File notes = new File(app().getCacheDir(), "notes.png");
        try (FileWriter out = new FileWriter(notes))
        {
            out.write("no picture here");
        }
        WidgetSettingActivity activity = open(configure(placeWidget()));
        pick(activity, GalleryProvider.uriFor(notes));
        // A file that doesn't decode as an image gives the failed-read toast instead of a preview.
        assertEquals(app().getString(R.string.message_failed_read_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsReRenderAfterTheFirstEvent() throws Exception
    {
        int id = placeWidget();
        WidgetSettingActivity activity = open(configure(id));
        pick(activity, GalleryProvider.uriFor(picture("tall.png", 100, 400)));
        // Height capped at 1.2 times the width: 480 / 400 scales to 120x480.
        assertSize(120, 480, preview(activity));

        ((Spinner) activity.findViewById(R.id.spinnerSampleSize)).setSelection(0);
        // The spinner's selection event is posted, so the main looper has to run before the
        // preview changes. Entry 0 gives 60x240 here, half of the 120x480 before it.
        shadowOf(Looper.getMainLooper()).idle();
        assertSize(60, 240, preview(activity));

        activity.originalSizeBox.setChecked(true);
        // Original size skips scaling, giving the picture's own 100x400. The preview and the PNG
        // both change at once, without idling and without Save.
        assertSize(100, 400, preview(activity));
        assertSize(100, 400, savedPng(id));
    }

    @Test
    public void reopenedFromWidgetShowsSavedSettings() throws Exception
    {
        int id = placeWidget();
        WidgetSettingActivity activity = open(configure(id));
        File beach = picture("beach.png", 300, 150);
        pick(activity, GalleryProvider.uriFor(beach));
        ((Spinner) activity.findViewById(R.id.spinnerSampleSize)).setSelection(0);
        // Runs the posted spinner event, so entry 0 is in effect when Save stores the settings.
        shadowOf(Looper.getMainLooper()).idle();
        activity.nameEdit.setText("Beach");
        activity.useNameBox.setChecked(false);
        activity.findViewById(R.id.buttonSave).performClick();

        // A new source picture tells the saved PNG from a fresh render. Only create() runs: the
        // layout pass would fire a second spinner event, which Robolectric adds to setSelection's.
        picture("beach.png", 100, 100);
        // The launch.widget extra marks a tap on the widget, which is the extra that
        // updateWidget's PendingIntent carries.
        Intent tap = new Intent(configure(id)).putExtra("launch.widget", true);
        WidgetSettingActivity reopened = Robolectric.buildActivity(WidgetSettingActivity.class, tap).create().get();
        assertEquals("Beach", reopened.nameEdit.getText().toString());
        assertFalse(reopened.useNameBox.isChecked());
        assertEquals(0, reopened.sampleSizeSpinner.getSelectedItemPosition());
        assertEquals("beach.png", reopened.selectFileButton.getText().toString());
        // 200x100 can only come from the saved PNG: the source is now 100x100, and a fresh render
        // of it would be square.
        assertSize(200, 100, preview(reopened));
        // When the screen is reopened from the widget, the sample-size spinner and the antialias
        // box are disabled.
        assertFalse(reopened.sampleSizeSpinner.isEnabled());
        assertFalse(reopened.antialiasBox.isEnabled());

        // A saved PNG that no longer decodes leaves the preview empty.
        try (FileWriter out = new FileWriter(savedPngFile(id)))
        {
            out.write("cut");
        }
        assertNull(((ImageView) Robolectric.buildActivity(WidgetSettingActivity.class, tap).create().get()
                .findViewById(R.id.imageView)).getDrawable());

        // With the source deleted, the stored content URI no longer opens and the stored path no
        // longer exists, so the screen shows the failed-path toast.
        assertTrue(beach.delete());
        WidgetSettingActivity gone = Robolectric.buildActivity(WidgetSettingActivity.class, tap).create().get();
        assertEquals(app().getString(R.string.message_failed_read_path), ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) gone.findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void backAfterAnotherPictureRestoresTheSavedOne() throws Exception
    {
        // Leaves a saved widget named Beach with the 400x200 render of the 300x150 picture.
        int id = placeAndSave("Beach").mAppWidgetId;

        WidgetSettingActivity reopened = open(new Intent(configure(id)).putExtra("launch.widget", true));
        pick(reopened, GalleryProvider.uriFor(picture("tall.png", 100, 400)));
        // Picking alone overwrites the saved PNG with the new 120x480 render, before any Save.
        assertSize(120, 480, savedPng(id));

        Bitmap shown = widgetPicture(id);
        // Back restores the saved picture in the PNG, the preview, the button text and the widget,
        // then finishes the screen.
        reopened.onBackPressed();
        awaitRefresh();
        // A different bitmap object shows the widget was redrawn after back.
        assertNotSame(shown, widgetPicture(id));
        assertSize(400, 200, widgetPicture(id));
        assertEquals("beach.png", reopened.selectFileButton.getText().toString());
        assertSize(400, 200, preview(reopened));
        assertSize(400, 200, savedPng(id));
        assertTrue(reopened.isFinishing());
    }

    @Test
    public void rotationComesFromMediaStoreOrExif() throws Exception
    {
        File photo = picture("photo.png", 300, 150);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Writes orientation 90 into the PNG's EXIF. The content URI then gets its rotation from
        // the provider's orientation column, and the file URI gets it from EXIF.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();

        WidgetSettingActivity activity = open(configure(placeWidget()));
        pick(activity, GalleryProvider.uriFor(photo));
        // Rotated by 90, the picture is 150x300. The height cap of 480 scales it by 480/300 = 1.6,
        // which gives 240x480.
        assertSize(240, 480, preview(activity));
        pick(activity, Uri.fromFile(photo));
        assertSize(240, 480, preview(activity));
    }

    @Test
    public void pathAndValidityOfAPictureUri() throws Exception
    {
        File beach = picture("beach.png", 30, 15);
        Uri gone = GalleryProvider.uriFor(new File(beach.getPath() + ".gone"));
        // A file URI gives its own path. The gallery URI of a missing file finds no row, so the
        // result is null.
        assertEquals(beach.getPath(), SelectActivity.getPathFromUri(app(), Uri.fromFile(beach)));
        assertNull(SelectActivity.getPathFromUri(app(), gone));

        // The picture that the URI named may have moved: its stored path still counts.
        assertTrue(SelectActivity.isUriValid(app(), gone, beach.getPath()));
        // With neither the URI nor a stored path to fall back on, the picture is invalid.
        assertFalse(SelectActivity.isUriValid(app(), gone, null));
    }
}
