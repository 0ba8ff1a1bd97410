/*
 * Keeps, for the whole process, the app version whose license the user accepted and a list of app
 * widget IDs marked invalid. The first getInstance call builds the single instance and reads both
 * values from the default SharedPreferences; later calls return that instance. Changes made
 * through acceptedVersion, addInvalidId or removeInvalidId stay in memory until save writes them
 * back, with the IDs stored as one comma-separated string.
 */
package jp.valsadex.widget.shortcutimage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class LicenseStore
{
    private static LicenseStore instance = null;
    /**
     * Lock for getInstance, so two threads making the first call at once cannot create two
     * instances.
     */
    private static Object guard = new Object();
    
    // 無効なアプリウィジェットIDの一覧
    private ArrayList invalidIds = new ArrayList();
    /**
     * WidgetSettingActivity assigns this directly when the license is accepted. It is 0 when
     * nothing has been saved.
     */
    int acceptedVersion = 0;
    
    private LicenseStore(Context context)
    {
        loadPreferences(context);
    }
    
    private void loadPreferences(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        acceptedVersion = prefs.getInt("license_accept_version", 0);
        String currentIdStr = prefs.getString("list.invalid.id", "");
        
        // アプリウィジェットIDリスト読み込み
        String[] ids = currentIdStr.split(",");
        invalidIds.clear();
        // Splitting an empty string gives one empty token, so this check keeps a list that was
        // never saved empty instead of trying to parse that token.
        if (!currentIdStr.equals(""))
        {
            for (int i = 0; i < ids.length; i++)
            {
                try
                {
                    // A token that is not a number is skipped, so "3,x,7" loads 3 and 7.
                    invalidIds.add(Integer.valueOf(ids[i]));
                }
                catch(NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    static public LicenseStore getInstance(Context context)
    {
        synchronized (guard)
        {
            if (instance == null)
            {
                // Only the first caller's context is used to load the stored values.
                instance = new LicenseStore(context);
            }
        }
        return instance;
    }

    /**
     * Counts the IDs that are not in the invalid list; {1, 2, 3} with 2 marked invalid gives 2.
     */
    public final int countValidIds(int[] ids)
    {
        int curnum = 0;
        for(int i = 0; i < ids.length; i++)
        {
            if(!isInvalidId(ids[i]))
            {
                curnum++;
            }
        }
        return curnum;
    }

    public final void addInvalidId(int id)
    {
        // Keeps each ID at most once.
        if(!invalidIds.contains(id))
        {
            invalidIds.add(id);
        }
    }

    public final void save(Context context)
    {
        // アプリ設定取得
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("license_accept_version", acceptedVersion);

        String currentIdStr = "";
        
        // カンマ区切りで保存
        Iterator iter = invalidIds.iterator();
        while(iter.hasNext())
        {
            int currentId = (Integer) iter.next();
            if (currentIdStr.length() != 0)
            {
                currentIdStr += ",";
            }
            // IDs 3 and 7 become "3,7". An empty list stores "", which loadPreferences reads back
            // as an empty list.
            currentIdStr += String.valueOf(currentId);
        }

        editor.putString("list.invalid.id", currentIdStr);
        editor.commit();
    }

    public final boolean isInvalidId(int id)
    {
        return invalidIds.contains(id);
    }

    public final void removeInvalidId(int id)
    {
        int pos = invalidIds.indexOf(id);
        if (pos != -1)
        {
            // Removes by the position that was found. Passing the int id itself to remove would
            // treat it as an index.
            invalidIds.remove(pos);
        }
    }
}
