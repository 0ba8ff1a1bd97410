/*
 * Serves picture files under the authority media, with the file's absolute path as the URI path.
 * query builds one row from the file itself, and openFile opens it read-only.
 */
package gallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the gallery's media store, another app that Robolectric does not have. It serves
 * real picture files as content://media/<absolute path of the file>: openFile opens the file, and
 * query answers the columns that the app reads (_display_name, title, _data, orientation), each
 * taken from the file itself. Register it with Robolectric.setupContentProvider(GalleryProvider.class,
 * GalleryProvider.AUTHORITY).
 */
public class GalleryProvider extends ContentProvider
{
    public static final String AUTHORITY = "media";
    private static final String[] COLUMNS = { "_display_name", "title", "_data", "orientation" };

    public static Uri uriFor(File file)
    {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        File file = new File(uri.getPath());
        // The selection, its arguments and the sort order are ignored here, unlike the platform
        // media store, which filters and orders by them.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        if (file.isFile())
        {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
            {
                row[i] = valueOf(file, columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object valueOf(File file, String column)
    {
        String name = file.getName();
        switch (column)
        {
            case "_display_name":
                return name;
            case "title":
                return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
            case "_data":
                return file.getAbsolutePath();
            case "orientation":
                return orientationOf(file);
            default:
                return null;
        }
    }

    /** Degrees from the file's EXIF orientation tag, as the media store records them. */
    private static int orientationOf(File file)
    {
        try
        {
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri)
    {
        // Gives null here, where the platform media store gives an item's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
