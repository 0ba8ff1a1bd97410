/*
 * Runs the setting activity's refreshWidget on a separate thread once started.
 */
package jp.valsadex.widget.shortcutimage;

final class WidgetSettingThread extends Thread {
    final WidgetSettingActivity activity;

    WidgetSettingThread( WidgetSettingActivity activity ) {
        this.activity = activity;
    }
    
	@Override
    public final void run() {
		activity.refreshWidget();
    }
}
