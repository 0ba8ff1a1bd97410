package jp.valsadex.widget.shortcutimage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

/**
 * Resolves the picked picture's URI: its storage path, and whether it still resolves.
 */
final class SelectActivity
{
    /**
     * The media store's _data path of a content URI, or the path of a file URI; null when none is
     * found.
     */
    static String getPathFromUri(Context context, Uri uri)
    {
        String path = null;
        if ("file".equals(uri.getScheme()))
        {
            path = uri.getPath();
        }
        else if ("content".equals(uri.getScheme()))
        {
            String[] projection = { MediaStore.Images.Media.DATA };
            try
            {
                Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
                if (c != null)
                {
                    int column_index = c.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column_index != -1 && c.moveToFirst())
                    {
                        path = c.getString(column_index);
                    }
                    c.close();
                }
            }
            catch (Exception e)
            {
                AppUtils.debugLog("getPathFromUri", String.valueOf(e));
            }
        }
        return path;
    }

    /**
     * True while the picture can still be opened through the URI, or else the stored path names a
     * file that exists.
     */
    static boolean isUriValid(Context context, Uri uri, String storagePath)
    {
        try
        {
            InputStream is = context.getContentResolver().openInputStream(uri);
            if (is != null)
            {
                is.close();
                return true;
            }
        }
        catch (Exception e)
        {
            AppUtils.debugLog("isUriValid", String.valueOf(e));
        }
        return storagePath != null && storagePath.length() > 0 && new File(storagePath).exists();
    }
}
