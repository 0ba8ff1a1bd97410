/*
 * Static helpers shared by the widget code: launching the system image picker, parsing integers
 * with a zero fallback, showing toasts, joining int arrays, and debug output. The debug toast and
 * the debug log both read the one debugEnabled flag, so turning it on enables both.
 */
package jp.valsadex.widget.shortcutimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.Random;

public final class AppUtils
{
    /**
     * Read by showDebugToast, debugLog and isDebugEnabled; while it is false, the first two do
     * nothing.
     */
    static boolean debugEnabled = false;
    
    // 乱数
    static Random random = new Random(System.currentTimeMillis());
    
    private final static int[] lookupTable =
    {
        0, 2, 0, 2, 2, 4, 5, 6, 7, 8, 9, 10
    };
    
    
    // Activity.startActivityForResultのラッパーメソッド
    public static void startImagePicker(Activity source)
    {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*"); 
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // WidgetSettingActivity.onActivityResult handles request code 0, so the picked image comes
        // back to that screen's case 0.
        source.startActivityForResult(intent, 0);
    }

    /**
     * Returns 0 for null, for text that is not a number and for values outside the int range. For
     * example, "42" gives 42, while "abc" and "9999999999" both give 0, the same as "0".
     */
    public static int parseIntOrZero(String s)
    {
        int r = 0;
        try {
            if (s != null)
            {
                r = Integer.valueOf(s);
            }
        }
        catch(NumberFormatException e) {
        }
        return r;
    }


    // トーストメッセージを表示
    public static void showToast(Context context, int id)
    {
        Toast.makeText(context, context.getString(id), Toast.LENGTH_LONG).show();
    }

    // デバッグ用表示
    public static void showDebugToast(Context context, CharSequence message, int length)
    {
        if (debugEnabled)
        {
            Toast.makeText(context, message, length).show();
        }
    }

    // デバッグ用出力
    static void debugLog(String tag, String s)
    {
        if (debugEnabled)
        {
            Log.d(tag, s);
        }
    }

    static boolean isDebugEnabled()
    {
        return debugEnabled;
    }
    
    /**
     * Copies a1 and then a2 into a new array of their combined length; {1, 2} and {3} give {1, 2,
     * 3}.
     */
    static int[] concatArrays(int[] a1, int[] a2)
    {
        int[] a3 = new int[a1.length + a2.length];
        
        System.arraycopy(a1, 0, a3, 0, a1.length);
        System.arraycopy(a2, 0, a3, a1.length, a2.length);

        return a3;
    }
}
