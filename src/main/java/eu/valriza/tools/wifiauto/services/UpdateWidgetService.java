/*
 * Draws the home-screen widget. For each widget id it builds RemoteViews showing a Wi-Fi icon for
 * one of three WifiState values and a service icon for on or off, then wires taps back to
 * ReceiverWidgetProvider or to MainActivity. When started, the service redraws the ids from its
 * intent as Wi-Fi off and service off, then stops itself. onBind returns null, so it cannot be
 * bound.
 */
package eu.valriza.tools.wifiauto.services;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import eu.valriza.tools.wifiauto.MainActivity;
import eu.valriza.tools.wifiauto.R;

public class UpdateWidgetService extends Service {

	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Update Widget View based on passed wifi and service states
	 */
	public static void updateWidgets(Context context,int[] appWidgetIds,
			NetworkController.WifiState wifiState,boolean serviceState) {
		AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(context);
		// A null array throws here, which onStart catches; an empty array updates nothing. A null
		// wifiState sets no Wi-Fi image, so the layout default shows.
		for (int appWidgetId:appWidgetIds) {
			RemoteViews updateViews=new RemoteViews(context.getPackageName(),R.layout.widget_layout);

			/** Wiget view based on wifi state */
			if (wifiState==NetworkController.WifiState.A_WIFI_OFF__CONNECTION_OFF)
		  		 updateViews.setImageViewResource(R.id.wl_ib_wifi_on,
		  				 R.drawable.na_selector_ib_wifi_disabled);
			if (wifiState==NetworkController.WifiState.B_WIFI_ON__CONNECTION_OFF)
		  		 updateViews.setImageViewResource(R.id.wl_ib_wifi_on,
		  				 R.drawable.na_selector_ib_wifi_switching);
			if (wifiState==NetworkController.WifiState.C_WIFI_ON__CONNECTION_ON)
		  		 updateViews.setImageViewResource(R.id.wl_ib_wifi_on,
		  				 R.drawable.na_selector_ib_wifi_enabled);

			/** Widget view based on service state*/
			updateViews.setImageViewResource(R.id.wl_ib_service_on,
					(serviceState)?R.drawable.na_selector_ib_service_enabled:R.drawable.na_selector_ib_service_disabled);

			/** Prepare intent which is triggered if the widget is clicked */
			Intent activityIntent=new Intent(context,MainActivity.class);
			Intent widgetIntent1=new Intent(context,ReceiverWidgetProvider.class);
			widgetIntent1.putExtra("start_service",true);
			widgetIntent1.setAction(ReceiverWidgetProvider.wifiClickAction);
			// Each button intent carries the whole id array, so a tap on one widget makes
			// ReceiverWidgetProvider send its request for all of them.
			widgetIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
			Intent widgetIntent2=new Intent(context, ReceiverWidgetProvider.class);
			widgetIntent2.putExtra("start_service",true);
			widgetIntent2.setAction(ReceiverWidgetProvider.serviceClickAction);
			widgetIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
			PendingIntent pi0=PendingIntent.getActivity(context,1,activityIntent,0);
			// pi1 and pi2 share request code 0 but have different actions, so they stay separate
			// PendingIntents; FLAG_UPDATE_CURRENT replaces their extras with the latest ids.
			PendingIntent pi1=PendingIntent.getBroadcast(context,0,widgetIntent1,PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pi2=PendingIntent.getBroadcast(context,0,widgetIntent2,PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.wl_ib_wifi_on,pi1);
			updateViews.setOnClickPendingIntent(R.id.wl_ib_service_on,pi2);
			// A tap anywhere else on the layout opens MainActivity.
			updateViews.setOnClickPendingIntent(R.id.wl_ll_layout,pi0);

			/** Update view */
	       	appWidgetManager.updateAppWidget(appWidgetId,updateViews);
		}
	}

	public void onStart(Intent intent,int startId) {
		try {
			int[] widgetIds=intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

			updateWidgets(getApplicationContext(),widgetIds,NetworkController.WifiState.A_WIFI_OFF__CONNECTION_OFF,false);

		} catch (Exception ex) {
		}
		// Runs even when updating threw, so the service never stays alive after one start.
		stopSelf();
	}

}
