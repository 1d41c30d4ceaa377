/*
 * Forwards widget lifecycle events and widget button taps to a ServiceLauncher tagged as a widget
 * source, each with its own state code: 1 update, 2 deletion, 3 Wi-Fi button, 4 service button.
 * The two click action strings are the ones UpdateWidgetService puts on its button intents,
 * together with a start_service flag; a broadcast without that flag launches nothing.
 */
package eu.valriza.tools.wifiauto.services;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ReceiverWidgetProvider extends AppWidgetProvider {
	public static String wifiClickAction="waoc_click1";
	public static String serviceClickAction="waoc_click2";
	private ServiceLauncher launcher=null;
	
	public void onDeleted(Context context,int[] appWidgetIds) {
		super.onDeleted(context,appWidgetIds);
		try {
			launcher=new ServiceLauncher(context, ServiceLauncher.StartSource.D_STS_WIDGET, null);
			// Deleted ids go only in the second array, the one used for the broadcast, and no ids
			// are handed to the service.
			launcher.requestState(0,2,null,appWidgetIds);

		} catch (Exception ex) {
		}
	}

	public void onReceive(Context context,Intent intent) {
		// The superclass dispatches standard widget broadcasts to onUpdate and onDeleted, so those
		// requests come from there and not from the checks below.
		super.onReceive(context,intent);
		int[] widgetIds=null;
		String action="";
		boolean allowServiceLaunch=false;
		try {
			widgetIds=intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			action=intent.getAction();
			allowServiceLaunch=intent.getBooleanExtra("start_service",false);

			launcher=new ServiceLauncher(context, ServiceLauncher.StartSource.D_STS_WIDGET, null);
			if (allowServiceLaunch) {
				if (action.equals(wifiClickAction)) launcher.requestState(0,3,widgetIds,widgetIds);
				if (action.equals(serviceClickAction)) launcher.requestState(0,4,widgetIds,widgetIds);
			}

		} catch (Exception ex) {
		}
	}

	public void onUpdate(Context context,AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		try {
			/** Get all ids */
			int [] allWidgetIds=appWidgetManager.getAppWidgetIds(
					new ComponentName(context, ReceiverWidgetProvider.class));

			/** Launch service to update widgets */
			launcher=new ServiceLauncher(context, ServiceLauncher.StartSource.D_STS_WIDGET, null);
			launcher.requestState(0,1,allWidgetIds,allWidgetIds);

		} catch (Exception ex) {
		}
	}

}
