/*
 * Turns system broadcasts into a request code and passes it to a ServiceLauncher marked as the
 * system receiver. The broadcasts handled are Wi-Fi state, network state, connectivity, screen on
 * or off, and boot completed. Settings are loaded fresh on each broadcast, and every event except
 * boot is ignored unless the app is currently enabled. Screen-on also sets a relaunch flag,
 * limited by a stored timestamp.
 */
package eu.valriza.tools.wifiauto.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import eu.valriza.tools.wifiauto.prefs.Prefs;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

public class ReceiverSystemEvent extends BroadcastReceiver {
	private ServiceLauncher launcher=null;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Prefs prefs=new Prefs(context);
			Prefs.Settings settings=prefs.loadSettings();
			
			String action=intent.getAction();
			boolean allowWifi=false;
			boolean allowService=false;
			int relaunch=0;			
			int request=0;
				
			/** Check if the app is enabled */
			if (settings.actualAppEnabled) {
			
				/** Handle change of wifi state */
				if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) { 
		            // Wi-Fi states map to codes 10 to 14. Network state is 15, connectivity 16,
		            // screen on 20, screen off 21 and boot 30. A state value not listed leaves
		            // request at 0.
		            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_UNKNOWN)) {
		                case WifiManager.WIFI_STATE_ENABLED:
		                	request=14;
		                	break;
		                case WifiManager.WIFI_STATE_ENABLING:
		                	request=13;
		                	break;
		                case WifiManager.WIFI_STATE_UNKNOWN:
		                	request=10;
		                	break;
		                case WifiManager.WIFI_STATE_DISABLED:
		                	request=12;
		                	break;
		                case WifiManager.WIFI_STATE_DISABLING:
		                	request=11;
		                	break;
		            }
		            allowService=true;
					allowWifi=true;
				}

				/** Handle change of connection state */
				if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					request=15;
					allowService=true;
					allowWifi=true;
				}

				/** Handle change of network state */
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					request=16;
					allowService=true;
					allowWifi=true;
				}

				/** Handle event sreen-off-on */
				if (action.equals(Intent.ACTION_SCREEN_ON) 
				 || action.equals(Intent.ACTION_SCREEN_OFF)) {
					if (action.equals(Intent.ACTION_SCREEN_ON)) {
	                	request=20;
						long lastLaunch=prefs.getLong(Prefs.serviceLch);
						long nowTS=TimeUtils.getNowMillis();
						/** Set relaunch flag only if 10 seconds elapsed */
						if (nowTS-lastLaunch>10000) {
							relaunch=1;
							prefs.putLong(Prefs.serviceLch,nowTS);
						}
					}
					if (action.equals(Intent.ACTION_SCREEN_OFF)) {
	                	request=21;
					}
					allowService=true;					
					allowWifi=true;
				}
			}

			/** Handle event boot of phone */
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				// Boot is handled even when the app is disabled. With autostart on, it stores the
				// enabled flag, but allowWifi stays false, so the launcher gets request 0 and
				// state 0 instead of 30.
				request=30;
				if (settings.cbpAutostartEnabled) {
					allowService=true;
					prefs.putBoolean(Prefs.actualAppEnable,true);
				}
			}

			/** Launch service */
			launcher=new ServiceLauncher(context,ServiceLauncher.StartSource.C_STS_RECEIVER_SYSTEM,null);
			// Nothing is requested when allowService is false, for example when the app is
			// disabled, or on boot with autostart off.
			if (allowService)
				if (allowWifi)
					launcher.requestState(request,relaunch,null,null);
				else
					launcher.requestState(0,0,null,null);
			
		} catch (Exception e) {}
	}
}
