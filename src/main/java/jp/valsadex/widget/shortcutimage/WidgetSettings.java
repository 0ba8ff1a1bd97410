/*
 * Holds one widget's display settings. The constructor reads them from the default
 * SharedPreferences under keys starting with "setting.<widgetId>.", falling back to the field
 * defaults when a key is absent. saveToPreferences writes the same keys back, so the key strings
 * in both methods must stay identical for saved values to be found again.
 */
package jp.valsadex.widget.shortcutimage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class WidgetSettings 
{
    // Instance Fields
    String widgetName               = "";
    String fileName                 = "";     // 画像ファイルパス(PickerView)
    String storagePath              = "";        // 画像ファイルパス(ContentProvider)
    String displayName              = "";
    boolean useName                 = true;
    boolean antialias               = false;
    boolean originalSize            = false;
    boolean selectEnabled           = true;
    /**
     * The constructor passes this same 400 as its fallback when the widget has no stored size.
     */
    int samplingSize                = 400;
    
    WidgetSettings(Context context, int widgetId)
    {
        // Opens the preferences through the application context, so callers reach the same store
        // whatever context they pass.
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String prefix = prefsKeyPrefix(widgetId);
        
        // 設定値読み込み
        widgetName = prefs.getString(prefix + "name.widget", "");
        fileName = prefs.getString(prefix + "name.file", "");
        // The key is spelled "name.stragepath" both here and in saveToPreferences. Both spellings
        // must stay the same, or saved paths will not be found.
        storagePath = prefs.getString(prefix + "name.stragepath", "");
        displayName = prefs.getString(prefix + "name.display", "");

        // boolean flag values
        useName = prefs.getBoolean(prefix + "flag.usename", true);
        antialias = prefs.getBoolean(prefix + "flag.antialias", false);
        originalSize = prefs.getBoolean(prefix + "flag.orgsize", false);
        selectEnabled = prefs.getBoolean(prefix + "flag.select", true);
        
        // int size values
        samplingSize = prefs.getInt(prefix + "size.sampling", 400);
        
        AppUtils.debugLog("load", "id: " + prefix);
    }

    private static String prefsKeyPrefix(int widgetId)
    {
        // Widget ID 12 gives "setting.12.", so its image URI is stored under
        // "setting.12.name.file".
        return String.format("setting.%d.", widgetId);
    }
    
    final void saveToPreferences(Context context, int widgetId)
    {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        
        String prefix = prefsKeyPrefix(widgetId);

        editor.putString(prefix + "name.widget", widgetName);
        editor.putString(prefix + "name.file", fileName);
        editor.putString(prefix + "name.stragepath", storagePath);
        editor.putString(prefix + "name.display", displayName);
        editor.putBoolean(prefix + "flag.usename", useName);
        editor.putBoolean(prefix + "flag.antialias", antialias);
        editor.putBoolean(prefix + "flag.orgsize", originalSize);
        editor.putBoolean(prefix + "flag.select", selectEnabled);
        editor.putInt(prefix + "size.sampling", samplingSize);
        // commit writes the values before returning, so a WidgetSettings built right after this
        // call reads them back.
        editor.commit();
        AppUtils.debugLog("save", "id: " + prefix);
    }
}
