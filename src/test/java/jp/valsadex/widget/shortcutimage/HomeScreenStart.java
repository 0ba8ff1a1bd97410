package jp.valsadex.widget.shortcutimage;

import static jp.valsadex.widget.shortcutimage.HomeScreen.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import gallery.GalleryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, not a test: the home screen places a widget of WidgetBase and
 * starts its configure activity, as a first run, under the licence dialog. A picture of the screen,
 * beside the same under the dialog, goes to target/screen.png. Run: mvn -B test -Dtest=HomeScreenStart
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenStart
{
    @Test
    public void placeWidgetAndConfigure() throws Exception
    {
        Robolectric.setupContentProvider(GalleryProvider.class, GalleryProvider.AUTHORITY);
        WidgetSettingActivity activity = start(configure(placeWidget())).get();

        // Left the screen itself; right the same screen under the dialog, which has its own
        // window, drawn centred over the dimmed screen.
        View screen = activity.getWindow().getDecorView();
        View dialog = licenseDialog().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(2 * screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        canvas.translate(screen.getWidth(), 0);
        canvas.clipRect(0, 0, screen.getWidth(), screen.getHeight());
        screen.draw(canvas);
        canvas.drawColor(Color.argb(96, 0, 0, 0));
        canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
