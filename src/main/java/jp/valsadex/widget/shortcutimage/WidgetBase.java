package jp.valsadex.widget.shortcutimage;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The home-screen widget: shows the picture saved by the settings screen and, when enabled, its
 * name. A tap reopens the settings screen for that widget.
 */
public class WidgetBase extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            updateWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            WidgetImages.deleteImage(context, appWidgetIds[i]);
        }
    }

    /**
     * Placed widgets of this provider, leaving out those placed but not yet saved.
     */
    static int countWidgets(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetBase.class));
        return LicenseStore.getInstance(context).countValidIds(ids);
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        WidgetSettings settings = new WidgetSettings(context, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        Bitmap bmp = WidgetImages.loadThumbnail(context, appWidgetId);
        if (bmp != null)
        {
            views.setImageViewBitmap(R.id.widgetImage, bmp);
        }
        views.setTextViewText(R.id.widgetName, settings.widgetName);
        views.setViewVisibility(R.id.widgetName, settings.useName ? View.VISIBLE : View.GONE);

        // ウィジェットから設定画面を起動する
        Intent intent = new Intent(context, WidgetSettingActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("launch.widget", true);
        // The id as request code keeps one PendingIntent per widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
