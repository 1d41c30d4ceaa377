package eu.valriza.tools.wifiauto.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import eu.valriza.tools.wifiauto.MainActivity;
import eu.valriza.tools.wifiauto.R;
import eu.valriza.tools.wifiauto.database.Task;
import eu.valriza.tools.wifiauto.prefs.Prefs;
import eu.valriza.tools.wifiauto.tools.AppUtils;
import eu.valriza.tools.wifiauto.tools.RecordQueries;
import eu.valriza.tools.wifiauto.tools.TMApplication;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

import java.util.List;

/**
 * A started and bound service; onStartCommand returns START_STICKY so the system recreates it
 * after killing it, and onCreate registers the receivers before any start command is handled.
 */
public class ServiceMainApplication extends Service {

    /**
     * Mirrors the persisted service switch; loadSettings overwrites it from Prefs on nearly every
     * entry point and setServiceEnabled writes it back, so the field and Prefs stay in step.
     */
    private static boolean serviceEnabled;

    /**
     * Last read state codes, shared with other classes through the static getters; 10 is the value
     * before the first read, and isConnectionActive treats 10 as no connection.
     */
    private static int mainWifiState = 10;
	private static int mainMobileState = 10;

	/**
	 * States seen at the previous connectivity event (operation 16); comparing them with the
	 * current states lets SwitchRequest be told only when a network moves between active and
	 * inactive.
	 */
	private static int previousWifiState = 10;
	private static int previousMobileState = 10;

	/**
	 * Which entry point caused the current action: 1 main application, 2 system events, 3 widgets,
	 * or the von_mode extra of a start intent; SwitchRequest.sourceFor turns it into the source
	 * recorded with each switch.
	 */
	private static int requestSource = -1;
	/**
	 * Taken from the s_identifier extra of the latest start intent, so it becomes null when that
	 * extra is absent; onDestroy resets it to an empty string.
	 */
	private static String identifier = "";
	/**
	 * True from onCreate until onDestroy; isRunning reports it.
	 */
	private static boolean running;
	/**
	 * Set by the first onStartCommand once both states are read, so later start commands keep the
	 * states the receivers maintain.
	 */
	private static boolean initialized;
	/**
	 * Set when the main application asks the service to shut down (source 1, mode 4); nothing in
	 * this class clears it again.
	 */
	private static boolean manualOverride;

	/**
	 * Receives the screen, Wi-Fi and connectivity system broadcasts; it is registered in
	 * initialize(1) and unregistered and nulled in releaseResources(1).
	 */
	ReceiverSystemEvent systemEventReceiver = null;
	/**
	 * Status broadcast reused by broadcastState; created by initialize(1) and nulled by
	 * releaseResources(1), after which broadcastState sends nothing.
	 */
	Intent serviceIntent = null;
	NotificationManager notificationManager = null;
	NotificationCompat.Builder notificationBuilder = null;
	RemoteViews notificationView = null;
	PendingIntent contentIntent = null;

	/**
	 * 0 means not decided yet, 1 means armed and 2 means done; onStartCommand decides it once,
	 * operation 12 arms it, and operation 14 vibrates only when armed and then disarms it, so each
	 * arming gives at most one vibration.
	 */
	private int vibrateState = 0;

	private int iconResId = 0;
	private int notificationIcon = 0;
	/**
	 * Forced to true on Android O and later by loadSettings, because there the notification is
	 * posted through startForeground.
	 */
	private boolean foregroundEnabled = true;
	private boolean vibrateEnabled = true;

	/**
	 * Screen-on action code read from settings; it is the mode passed to applyNetworkAction for
	 * operation 20.
	 */
	private String defaultMode = "0";
	/**
	 * Delay in seconds before a scheduled switch-off runs; scheduleToggle multiplies it by 1000
	 * for postDelayed.
	 */
	private int delaySeconds = 0;
	/**
	 * Traffic-monitor limit: 0 ends monitoring on its first pass, and a positive value ends it
	 * once the pass counter exceeds it.
	 */
	private int timeoutSeconds = 0;
	/**
	 * True while a switch-off posted by scheduleToggle is waiting; applyNetworkAction(true, ...)
	 * clears it, so the waiting runnable does nothing when it fires.
	 */
	private boolean delayedPending = false;
	private int notificationId = 1;
	private String channelId = "";
	private String channelName = "";

	long startCount = 0;
	long lastCheckTime = 0;
	long lastRefreshTime = 0;
	
	/**
	 * Cached Tasks from RecordQueries.getAllRecords, read by the rule thread and replaced from the
	 * receivers and start commands; reloadRules, hasActiveRule and applyRules synchronize on the
	 * service for that reason.
	 */
	private List<Task> scheduleEntries = null;
    private TMApplication app;
	
    int retryLimit = 100;
	/**
	 * Last interactive state from PowerManager; onStartCommand refreshes the notification, the
	 * widgets and the status broadcast only while it is true.
	 */
	boolean screenOn = true;
	
	/**
	 * Returned by onBind; releaseResources(1) sets it to null, so later binds get null.
	 */
	private IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder
    {
    }
    
	/**
	 * Worker threads; startTrafficMonitor and startRuleChecker start a new one only when
	 * isThreadAlive reports the previous one finished, so at most one of each runs.
	 */
	private Thread wifiThread = null;
	private Thread rulesThread = null;
	
	/**
	 * Loop flags: each worker thread loops while its flag is true, and clearing the flag stops the
	 * thread after its current pass.
	 */
	boolean trafficMonitoring = false;
	boolean ruleChecking = false;

	/**
	 * Time of the last rule reload; onStartCommand forces a reload once this is more than a minute
	 * old.
	 */
	long lastRuleCheck = 0;

	/**
	 * Widgets to refresh, persisted in Prefs.activeWidgets as a list in which each id is followed
	 * by a comma; secondaryWidgetIds holds the ids a mode 2 widget request removes.
	 */
	private int[] widgetIds = null;
	private int[] secondaryWidgetIds = null;

	/**
	 * Created with the service on its main thread, so the delayed switch-off posted by
	 * scheduleToggle runs there rather than on a worker thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Handles requests sent by the main application.
	 */
	private BroadcastReceiver sourceReceiver = new BroadcastReceiver() {
		// Reacts to requests from the main application, picked by i_source and i_mode; every
		// exception is caught, so a failing request is simply dropped.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				requestSource = 1;

				int source = intent.getIntExtra("i_source", 0);
				int mode = intent.getIntExtra("i_mode", 0);
				final Prefs p = new Prefs(getApplicationContext());
				loadSettings(p);
				loadWidgetIds(p);

				// Both states are read again on every request, so the actions below use the live
				// network state rather than the last cached one.
				mainWifiState = getWifiState();
				mainMobileState = getMobileState();

				if (source == 1) {

					boolean serviceStarted = intent.getBooleanExtra("b_service_started", false);
					boolean switchOn = intent.getBooleanExtra("b_wifi_started", false);

					// Mode 1 switches networks; before a switch-off the current states are saved
					// so that a later switch-on can bring back whichever network was active.
					if (mode == 1) {
						if (switchOn == false) {
							p.putInt(Prefs.lastWifiSwitch, mainWifiState);
							p.putInt(Prefs.lastMobileSwitch, mainMobileState);
						}

						// Mode "-1" selects the explicit-request rules in applyNetworkAction; a
						// switch-off here happens at once instead of going through scheduleToggle.
						applyNetworkAction(switchOn, p, "-1");

					}

					// Mode 2 sets the service switch from b_service_started and reports the new
					// state with broadcast mode 2.
					if (mode == 2) {
						setServiceEnabled(serviceStarted);
						updateNotification(2);
						updateWidgets();
						broadcastState(serviceEnabled, mainWifiState, mainMobileState, "", 2);
					}

					if (mode == 3) {
						updateNotification(3);
						updateWidgets();
					}


					// Mode 4 removes the notification, drops the binder and unregisters every
					// receiver, so the service gets no further broadcasts; the persisted service
					// switch is turned off as well.
					if (mode == 4) {
						releaseResources(1);
						p.putBoolean(Prefs.lastServiceSwitch, false);
                        manualOverride = true;
					}

					// Mode 5 reloads the rules from storage and starts the rule thread if a rule
					// is due soon.
					if (mode == 5) {
						handleRuleUpdate(true);
					}


				}

				// Source 16 only refreshes the notification and widgets; the state codes were
				// already re-read above.
				if (source == 16) {
					if (mode == 1) {
						updateNotification(4);
						updateWidgets();
					}

					if (mode == 5) {
						updateNotification(5);
						updateWidgets();
					}
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Handles screen and network events forwarded by the system event receiver.
	 */
	private BroadcastReceiver operationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				// Marks system events as the source for any switch recorded during this call.
				requestSource = 2;

				int operation = intent.getIntExtra("i_operation", 0);
				int mode = intent.getIntExtra("i_mode", 0);
				final Prefs p = new Prefs(getApplicationContext());
				loadSettings(p);
				loadWidgetIds(p);
				mainWifiState = getWifiState();
				mainMobileState = getMobileState();
				// A connected code (14) on either network is broadcast at once, before the
				// operation itself is handled.
				if (mainWifiState == 14 || mainMobileState == 14) {
					broadcastState(serviceEnabled, mainWifiState, mainMobileState, "", 2);
				}
				if (operation == 10 ||
						operation == 11 ||
						operation == 12 ||
						operation == 13 ||
						operation == 14 ||
						operation == 15 ||
						operation == 16) {

					// Vibrates for 300 ms only when the device has a vibrator, vibration is
					// enabled in settings and the state is armed; it is disarmed either way.
					if (operation == 14) {
						Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
						if (v.hasVibrator() && vibrateEnabled == true && vibrateState == 1) {
							v.vibrate(300);
						}
						vibrateState = 2;

					}

					if (operation == 12) {
						vibrateState = 1;
					}

					// Operation 16 reports only real transitions. Example: previous Wi-Fi 12 and
					// current 14 moves from inactive to active and reports B_TO_SWITCH_ON, while
					// 13 to 14 reports nothing because isConnectionActive counts both as active.
					if (operation == 16) {

						SwitchRequest.ToggleAction wifiAction = SwitchRequest.ToggleAction.A_TO_UNKNOW;
						SwitchRequest.ToggleAction mobileAction = SwitchRequest.ToggleAction.A_TO_UNKNOW;

						boolean previousWifiStatus = isConnectionActive(NetworkController.NetworkType.A_WIFI, previousWifiState);
						boolean currentWifiStatus = isConnectionActive(NetworkController.NetworkType.A_WIFI, mainWifiState);

						if (previousWifiStatus != currentWifiStatus) {
							if (isConnectionActive(NetworkController.NetworkType.A_WIFI, mainWifiState)) {
								wifiAction = SwitchRequest.ToggleAction.B_TO_SWITCH_ON;
							} else {
								wifiAction = SwitchRequest.ToggleAction.C_TO_SWITCH_OFF;
							}
						}


						boolean previousMobileStatus = isConnectionActive(NetworkController.NetworkType.B_MOBILE, previousMobileState);
						boolean currentMobileStatus = isConnectionActive(NetworkController.NetworkType.B_MOBILE, mainMobileState);

						if (previousMobileStatus != currentMobileStatus) {
							if (isConnectionActive(NetworkController.NetworkType.B_MOBILE, mainMobileState)) {
								mobileAction = SwitchRequest.ToggleAction.B_TO_SWITCH_ON;
							} else {
								mobileAction = SwitchRequest.ToggleAction.C_TO_SWITCH_OFF;
							}
						}

						// The current states become the baseline for the next event before any
						// SwitchRequest is made.
						previousWifiState = mainWifiState;
						previousMobileState = mainMobileState;


						if (wifiAction != SwitchRequest.ToggleAction.A_TO_UNKNOW) {
							SwitchRequest request = new SwitchRequest(getApplicationContext(), SwitchRequest.TargetType.A_TE_WIFI_SYSTEM);
							request.handleResult(SwitchRequest.SwitchSource.A_SE_EMPTY, wifiAction);
						}

						if (mobileAction != SwitchRequest.ToggleAction.A_TO_UNKNOW) {
							SwitchRequest request = new SwitchRequest(getApplicationContext(), SwitchRequest.TargetType.B_TE_MOBILE_SYSTEM);
							request.handleResult(SwitchRequest.SwitchSource.A_SE_EMPTY, mobileAction);
						}

					}

				}


				// Mode 1 rebuilds only the notification objects: release type 2 and initialize
				// mode 2 leave the registered receivers in place.
				if (operation == 20 || operation == 21) {
					if (mode == 1) {
						releaseResources(2);
						initialize(2);
					}
					if (serviceEnabled == true) {
						// Operation 20 switches on using the screen-on default mode when
						// RecordQueries reports an active record of kind 1, and stops the traffic
						// monitor either way.
						if (operation == 20) {
							if (RecordQueries.hasActiveRecord(app, 1)) {
								applyNetworkAction(true, p, defaultMode);
							}
							trafficMonitoring = false;
						}

						// Operation 21 starts the traffic monitor with one-second passes when an
						// active record of kind 2 exists; both operations are ignored while the
						// service switch is off.
						if (operation == 21) {
							if (RecordQueries.hasActiveRecord(app, 2)) {

								trafficMonitoring = true;

								startTrafficMonitor(1);
							}
						}
					}
				}
				// Every operation, handled or not, ends with a refresh and a status broadcast of
				// mode 3.
				updateNotification(6);
				updateWidgets();
				broadcastState(serviceEnabled, mainWifiState, mainMobileState, "", 3);

			} catch (Exception e) {
			}
		}
	};

	/**
	 * Handles requests sent by the home screen widgets.
	 */
	private BroadcastReceiver widgetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Marks widgets as the source, and Prefs.lastServiceSwitch is set to true for
				// every widget request, the opposite of the main application's mode 4.
				requestSource = 3;

				int widgetMode = intent.getIntExtra("i_widget_mode",0);
				final Prefs p = new Prefs(getApplicationContext());
				p.putBoolean(Prefs.lastServiceSwitch, true);
				loadSettings(p);
				mainWifiState = getWifiState();
				mainMobileState = getMobileState();
				// Mode 1 replaces the stored widget ids with the ones in the intent and redraws
				// them.
				if (widgetMode == 1 ) {
					widgetIds = intent.getIntArrayExtra("widget_id");
					saveWidgetIds(p);
					updateWidgets();
					}
				// Mode 2 removes the ids in the intent from the stored list: each stored id not
				// found among them is written back. Example: stored 3, 7 and 9 with 7 removed
				// leaves 3 and 9 in Prefs.
				if (widgetMode == 2 ) {
					loadWidgetIds(p);
					secondaryWidgetIds = intent.getIntArrayExtra("widget_id");
					boolean added = false;
					if (widgetIds != null) {
						String idList = "";
						for (int i = 0; i < widgetIds.length; i++) {
							added = false;
							for (int j = 0; j < secondaryWidgetIds.length; j++){
								if (widgetIds[i] == secondaryWidgetIds[j]) {
									added = true;
									break;
								}
							}
							if (added == false) {
								idList += AppUtils.intToString(widgetIds[i]) + ",";
							}
						}
						p.putString(Prefs.activeWidgets,idList);
					}

					// Reloading turns the string just written back into widgetIds, or null when no
					// id is left.
					loadWidgetIds(p);
				}

				// Mode 3 toggles: when Wi-Fi is enabled or mobile data is active, the states are
				// saved and the networks are switched off; otherwise a switch-on with the
				// explicit-request rules is made.
				if (widgetMode == 3 ) {
					widgetIds = intent.getIntArrayExtra("widget_id");
					saveWidgetIds(p);

					final NetworkController.WifiState state = getCombinedState(mainWifiState, mainMobileState);
					boolean operationAction = false;
					boolean wifiOn = false;
					boolean wifiConnected = false;

					if (state == NetworkController.WifiState.B_WIFI_ON__CONNECTION_OFF) {
						wifiOn = true;
					}
					if (state == NetworkController.WifiState.C_WIFI_ON__CONNECTION_ON) {
						wifiConnected = true;
					}
					if (wifiOn == true || wifiConnected == true) {
						operationAction=true;
					}

					if ( operationAction == true) {
						p.putInt(Prefs.lastWifiSwitch, mainWifiState);
						p.putInt(Prefs.lastMobileSwitch, mainMobileState);
					}

					applyNetworkAction(!operationAction, p, "-1");

				}

				// Mode 4 flips the service switch and reports it with broadcast mode 4.
				if (widgetMode == 4 ) {
					widgetIds = intent.getIntArrayExtra("widget_id");
					saveWidgetIds(p);
					setServiceEnabled(!serviceEnabled);
					updateNotification(7);
					updateWidgets();
					broadcastState(serviceEnabled, mainWifiState, mainMobileState, "", 4);
				}


			} catch (Exception e) {
			}

		}
	};

	/**
	 * Combines both codes into three states: A when Wi-Fi is disabled (code 1) and mobile is
	 * inactive, B when Wi-Fi is enabled but neither network is active, C when either network is
	 * active. Examples: Wi-Fi 12 with mobile 14 gives C, 12 with 12 gives B, and 1 with 12 gives
	 * A.
	 */
	public static NetworkController.WifiState getCombinedState( int wifiState, int mobileState) {

			NetworkController.WifiState state = NetworkController.WifiState.A_WIFI_OFF__CONNECTION_OFF;
			if (isEnabledMode(NetworkController.NetworkType.A_WIFI, wifiState) || isConnectionActive(NetworkController.NetworkType.B_MOBILE, mobileState)) {
				if (!isConnectionActive(NetworkController.NetworkType.A_WIFI, wifiState) && !isConnectionActive(NetworkController.NetworkType.B_MOBILE, mobileState)) {
					state = NetworkController.WifiState.B_WIFI_ON__CONNECTION_OFF;
				} else {
					state = NetworkController.WifiState.C_WIFI_ON__CONNECTION_ON;
				}
			}
			return state;
	}

	/**
	 * For a widget start (source 3), any widget ids in the intent replace and persist the stored
	 * list; without ids the stored list is kept.
	 */
	private void loadFromIntent(Intent intent) {
		requestSource = intent.getIntExtra("von_mode",0);
		identifier = intent.getStringExtra("s_identifier");

		if (requestSource == 3) {
			widgetIds = intent.getIntArrayExtra("widget_id");
			if (widgetIds != null) {
				final Prefs p = new Prefs(getApplicationContext());
				saveWidgetIds(p);
			}
		}
	}

	/**
	 * Copies the stored settings into fields; almost every entry point calls it first, so changes
	 * stored in Prefs take effect on the next request.
	 */
	private void loadSettings(Prefs p) {
		final Prefs.Settings settings = p.loadSettings();
		foregroundEnabled = settings.cbpActive;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { foregroundEnabled = true; }
		vibrateEnabled = settings.cbpVibration;
		defaultMode = settings.lpActionOnScreenOn;
		delaySeconds = settings.lpDelayDisable;
		timeoutSeconds = settings.lpSuspensionDisable;
		serviceEnabled = settings.showStatusServiceEnabled;
	}

	/**
	 * The mode tells listeners which path sent the status: 1 start command, 2 service switch or a
	 * connected event, 3 system event, 4 widget toggle.
	 */
	private void broadcastState(boolean enabled, int wifiState, int mobileState, String error, int mode) {
		try {
			if (serviceIntent != null) {
				serviceIntent.putExtra("s_error", error);
				serviceIntent.putExtra("b_is_service_started", enabled);
				serviceIntent.putExtra("i_main_wifi_state", wifiState);
				serviceIntent.putExtra("i_main_mobile_state", mobileState);
				serviceIntent.putExtra("i_mode", mode);
				sendBroadcast(serviceIntent);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * A switch-on touches only the given network; a switch-off ignores networkType (callers pass
	 * null), always disables Wi-Fi and disables mobile data only when it is currently active.
	 */
	private void toggleNetwork(boolean enable, NetworkController.NetworkType networkType) {
		boolean wifiSwitched = false ;
		boolean mobileSwitched = false ;

		if (enable == true) {
			NetworkController controller = new NetworkController(getApplicationContext());
			if (networkType == NetworkController.NetworkType.A_WIFI ) {
				wifiSwitched = controller.setWifiEnabled(true);
			}
			if (networkType == NetworkController.NetworkType.B_MOBILE ) {
				// The first call, with true as its second argument, decides: if it returns false a
				// root-privileges message is shown and nothing more is tried; otherwise a second
				// call with false follows, and its result is what gets reported.
				mobileSwitched = controller.setMobileDataEnabled(true, true);
				if (mobileSwitched == false) {
					AppUtils.showMessage(getApplicationContext(), 0, getResources().getString(R.string.d_this_option_requires_root_privileges));
				} else {
					mobileSwitched = controller.setMobileDataEnabled(true, false);
				}
			}

		} else {

			NetworkController controller = new NetworkController(getApplicationContext());
			wifiSwitched = controller.setWifiEnabled(false);

			// The mobile state is re-read here so the decision to disable mobile data uses its
			// state at the moment of switching.
			mainMobileState = getMobileState();
			if (isConnectionActive(NetworkController.NetworkType.B_MOBILE, mainMobileState) ) {
				mobileSwitched = controller.setMobileDataEnabled(false, true);
				if (mobileSwitched == false) {
					AppUtils.showMessage(getApplicationContext(), 0, getResources().getString(R.string.d_this_option_requires_root_privileges));
				} else {
				    controller.setMobileDataEnabled(false, false);
                }
			}
		}

		// Only a switch that succeeded is reported to SwitchRequest as a user action, with the
		// source taken from requestSource.
		if (wifiSwitched == true) {
			SwitchRequest.ToggleAction action =  SwitchRequest.ToggleAction.A_TO_UNKNOW;
			if (enable == true) {
				action = SwitchRequest.ToggleAction.B_TO_SWITCH_ON;
			} else {
				action = SwitchRequest.ToggleAction.C_TO_SWITCH_OFF;
			}
			SwitchRequest request = new SwitchRequest(getApplicationContext(), SwitchRequest.TargetType.D_TE_WIFI_USER);
			request.handleResult(request.sourceFor(requestSource), action);
		}

		if (mobileSwitched == true) {
			SwitchRequest.ToggleAction action =  SwitchRequest.ToggleAction.A_TO_UNKNOW;
			if (enable == true) {
				action = SwitchRequest.ToggleAction.B_TO_SWITCH_ON;
			} else {
				action = SwitchRequest.ToggleAction.C_TO_SWITCH_OFF;
			}
			SwitchRequest request = new SwitchRequest(getApplicationContext(), SwitchRequest.TargetType.E_TE_MOBILE_USER);
			request.handleResult(request.sourceFor(requestSource), action);
		}
	}

	/**
	 * States 0, 1, 4, 10, 11 and 12 mean that the network carries no connection.
	 */
	public static boolean isConnectionActive(NetworkController.NetworkType networkType, int state) {
		// Both network types use the same rule, so any other code, such as 13 connecting or 14
		// connected, counts as active; a network type outside the two, including null, gives
		// false.
		if (networkType == NetworkController.NetworkType.A_WIFI) {
			if (state != 0 &&
					state != 1 &&
					state != 4 &&
					state != 10 &&
					state != 11 &&
					state != 12) {
				return true;
			} else {
				return false;
			}
		}
		if (networkType == NetworkController.NetworkType.B_MOBILE) {
			if (state != 0 &&
					state != 1 &&
					state != 4 &&
					state != 10 &&
					state != 11 &&
					state != 12) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * A thread that was created but never started (state NEW) also counts as alive.
	 */
	private boolean isThreadAlive(final Thread thread) {
		if (thread == null) {
			return false;
		}
		return thread.getState() != Thread.State.TERMINATED;
	}

	/**
	 * split drops the trailing empty token, so a stored value of "3,7," yields the ids 3 and 7; an
	 * empty value sets widgetIds to null, and then updateWidgets does nothing.
	 */
	private void loadWidgetIds(Prefs p) {
		try {
			String widgets = p.getString(Prefs.activeWidgets,"");
			if (widgets.equals("") == false) {
				String[] tmp = widgets.split(",");
				widgetIds = new int[tmp.length];
				for (int i=0;i < tmp.length;i++) {
					widgetIds[i] = AppUtils.toInt(tmp[i]);
				}
			} else {
				widgetIds = null;
			}
		} catch (Exception e) {
		}
	}

   /**
    * Only code 1, which getWifiState returns for disabled Wi-Fi, counts as disabled; networkType
    * is ignored, so every mobile code counts as enabled.
    */
   public static boolean isEnabledMode(NetworkController.NetworkType networkType, int state) {
		return (state != 1);
    }

    /**
     * Null ids are stored as an empty string, which loadWidgetIds turns back into null.
     */
    private void saveWidgetIds(Prefs p) {
    	try {
    		String widgets = "";
    		if (widgetIds != null) {
    			for (int i=0;i < widgetIds.length;i++) {
    				widgets += (AppUtils.intToString(widgetIds[i]) + ",");
    			}
    		} 
    		p.putString(Prefs.activeWidgets,widgets);
    	} catch (Exception e) {
    	}
    }

	/**
	 * The rule thread is started only when a rule is due soon, so no thread runs between rule
	 * times; later start commands and mode 5 requests start it again.
	 */
	private void handleRuleUpdate(boolean clearMemory) {
		try {
			reloadRules(clearMemory);
			if (hasActiveRule() == true) {
				ruleChecking = true;
				startRuleChecker();
            }
		} catch (Exception e) {
		}
	}

	public static boolean isRunning() {
		return running;
	}
	
	/**
	 * Without clearMemory the cached list is kept unless none is loaded yet; each reload also
	 * stamps lastRuleCheck.
	 */
	private synchronized void reloadRules(boolean clearMemory) {
		try {
			if (clearMemory == true || scheduleEntries == null) {
				if (scheduleEntries != null) { scheduleEntries.clear(); }
				scheduleEntries = RecordQueries.getAllRecords(app);
				lastRuleCheck = TimeUtils.getNowMillis();
			}
		} catch (Exception e) {
		}
	}

	public static boolean isServiceEnabled() {
		return serviceEnabled;
	}

	public static int getMainWifiState() {
		return mainWifiState;
	}

	public static int getMainMobileState() {
		return mainMobileState;
	}

	public static String getIdentifier() {
		return identifier;
	}

    private void updateNotification(int type) {
        try {
            String notificationTitle = "";
            final String appName = getResources().getString(R.string.app_name_demo);
			// The icon and text depend only on serviceEnabled and the combined state, giving six
			// icon and text pairs.
			final NetworkController.WifiState state = getCombinedState(mainWifiState, mainMobileState);

            if ( serviceEnabled == true ) {

				if ( state == NetworkController.WifiState.A_WIFI_OFF__CONNECTION_OFF ) {

					notificationIcon = R.drawable.service_listen_on_wifi_off;
					notificationTitle = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_active)+ " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_inactive);
				}
				if ( state == NetworkController.WifiState.B_WIFI_ON__CONNECTION_OFF ) {

					notificationIcon = R.drawable.service_listen_on_wifi_switch;
					notificationTitle = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_active)+ " " + getResources().getString(R.string.d_wifi)  + ": " + getResources().getString(R.string.pref_x_cb_inactive);
				}
				if ( state == NetworkController.WifiState.C_WIFI_ON__CONNECTION_ON ) {

					notificationIcon = R.drawable.service_listen_on_wifi_on;
					notificationTitle = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_active)+ " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_active);
				}

            } else {

				if ( state == NetworkController.WifiState.A_WIFI_OFF__CONNECTION_OFF ) {

					notificationIcon = R.drawable.service_listen_off_wifi_off;
					notificationTitle = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_inactive)+ " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_inactive);
				}

				if ( state == NetworkController.WifiState.B_WIFI_ON__CONNECTION_OFF ) {
					notificationIcon = R.drawable.service_listen_off_wifi_switch;
					notificationTitle = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_inactive)+ " " + getResources().getString(R.string.d_wifi)  + ": " + getResources().getString(R.string.pref_x_cb_inactive);
				}
				if ( state == NetworkController.WifiState.C_WIFI_ON__CONNECTION_ON ) {

					notificationIcon = R.drawable.service_listen_off_wifi_on;
					notificationTitle = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_inactive)+ " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_active);
				}
            }
            // On Android O and later the notification is re-posted through startForeground on
            // every update; before that, notify with the same id replaces it in place, and with
            // foreground display off it is removed.
            if (foregroundEnabled == true) { 
            	// Nothing is posted after releaseResources until initialize rebuilds the builder
            	// and view.
            	if (notificationView != null && notificationManager != null) {
                    notificationBuilder.setSmallIcon(notificationIcon);
                    notificationView.setImageViewResource(R.id.cn_iv_image_right, notificationIcon);
                    notificationView.setTextViewText(R.id.cn_tv_title, appName);
                    notificationView.setTextViewText(R.id.cn_tv_text, notificationTitle);
					final Notification notification = notificationBuilder.build();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForeground(notificationId, notification);
					} else {
						notificationManager.notify(notificationId, notification);
					}
				}
            } else {
                if (notificationManager != null) {
                    notificationManager.cancel(notificationId);
                }
            }
        } catch (Exception e) {
        }
    }

	public static boolean isManualOverride() {
		return manualOverride;
	}

	/**
	 * Type 1 also drops the binder and unregisters all receivers.
	 */
	private void releaseResources(int type) {
        // Type 2 drops only the notification objects, which initialize(2) rebuilds; after type 1
        // only initialize(1) registers the receivers again.
        try {            
            if ( notificationManager != null ) {
                notificationManager.cancel(notificationId);
                notificationManager = null;
            }

            if ( notificationBuilder != null ) {
            	notificationBuilder = null;
            }

            if (notificationView != null) {
            	notificationView = null;
            }

            if (type == 1) {
	            if ( binder != null) {
	            	binder = null;
	            }

	            if ( systemEventReceiver != null ) {
	            	unregisterReceiver( systemEventReceiver );
	            	systemEventReceiver = null;
	            }

				if ( serviceIntent != null ) {
					serviceIntent = null;
				}

				if ( sourceReceiver != null ) {		
					unregisterReceiver( sourceReceiver );
				}

				if ( operationReceiver != null ) {
					unregisterReceiver( operationReceiver );
				}

				if ( widgetReceiver != null ) {
						unregisterReceiver( widgetReceiver );
				}

			}

        } catch (Exception e) {
        }
	}

    /**
     * Builds a pending intent that opens MainActivity as a launcher start, with its parent
     * activities on the back stack; returns null if building fails.
     */
    private PendingIntent buildContentIntent() {
		PendingIntent resultPendingIntent = null;
        try {
            final Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception ex) {
        }
		return resultPendingIntent;
        
    }

    /**
     * Uses isInteractive from API 20 on and isScreenOn before; an exception leaves screenOn
     * unchanged.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private void updateScreenState() {
		try {
			final PowerManager pw = (PowerManager)getSystemService(POWER_SERVICE);
			boolean pwRet;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				pwRet = pw.isInteractive();
			} else {
				pwRet = pw.isScreenOn();
			}

			if (screenOn != pwRet) {
				screenOn = pwRet;
			}
		} catch (Exception e) {
		}
	}

    /**
     * Returns 0 when TrafficStats throws; the traffic monitor treats 0 as a pass with no traffic.
     */
    private long getTotalTxBytes() {
        long txBytes = 0;
        try {
        	txBytes = TrafficStats.getTotalTxBytes();
        } catch (Exception e) {
        }
        return txBytes;
    }

	/**
	 * True when an active rule falls due within the next six minutes or fell due within the last minute.
	 */
	private synchronized boolean hasActiveRule() {
		// Used to decide whether the rule thread is needed at all, since applyRules only fires
		// rules within their due minute.
		boolean result = false;
		try {
			if (scheduleEntries == null || scheduleEntries.size() == 0) { return result; }
			final long nowMillis = TimeUtils.getNowMillis();
			final long nowTOD = TimeUtils.secondsOfDay(nowMillis);

			if (scheduleEntries.size() > 0) {
                Task scheduleEntry = null;
                for (int i=0; i < scheduleEntries.size(); i++) {

                    scheduleEntry = scheduleEntries.get(i);

                    if ( scheduleEntry.isActive() == true ) {


						if (scheduleEntry.getType() == 5 || scheduleEntry.getType() == 6 ) {

							// Types 5 and 6 hold an absolute time in milliseconds: the rule counts
							// if it is due within the next 360000 ms (6 minutes) or was due within
							// the last 60000 ms. Example: due 5 minutes ahead gives 300000, which
							// is inside the window.
							if (scheduleEntry.getData() - nowMillis < 360000 && scheduleEntry.getData() - nowMillis >= -60000) {
								return true;
							}
                        }

						if (scheduleEntry.getType() == 7 || scheduleEntry.getType() == 8 ||
								scheduleEntry.getType() == 9 || scheduleEntry.getType() == 10 ) {

							// Types 7 to 10 compare only times of day from TimeUtils.secondsOfDay,
							// and the difference must lie between -60 and 359.
							final long ruleTime = TimeUtils.secondsOfDay(scheduleEntry.getData());
							final long condition =  ruleTime - nowTOD;

							if (condition < 360 && condition >= -60) {
                                return true;
                            }
						}
                    }
                }
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Each active rule fires at most once per minute, guarded by its lastExecute; firing stamps
	 * lastExecute and saves the task, so the guard holds after a reload. Types 5, 7 and 9 switch
	 * on at once, and types 6, 8 and 10 schedule a delayed switch-off.
	 */
	private synchronized void applyRules() {
		try {
			if (scheduleEntries == null || scheduleEntries.size() == 0) { return; }
			final long nowMillis = TimeUtils.getNowMillis();
			if (scheduleEntries.size() > 0) {
				final Prefs p = new Prefs(getApplicationContext());
				loadSettings(p);

				Task scheduleEntry = null;
				for (int i=0; i < scheduleEntries.size(); i++) {

					scheduleEntry = scheduleEntries.get(i);

					if (scheduleEntry.isActive() == false) { continue; }

					if ( TimeUtils.isSameMinute(scheduleEntry.getLastExecute(), nowMillis)) { continue; }

			    	// Types 5 and 6 fire in the minute of their absolute time, while types 7 and 8
			    	// fire daily when the time of day matches.
			    	if ( (scheduleEntry.getType() == 5
							|| scheduleEntry.getType() == 6)
							&& TimeUtils.isSameMinute(scheduleEntry.getData(), nowMillis)) {

						scheduleEntry.setLastExecute(TimeUtils.getNowMillis());
						if (scheduleEntry.getType() == 5) {
							applyNetworkAction(true, p, "-1");
						}

						if (scheduleEntry.getType() == 6) {
							scheduleToggle(false, p);
						}

						app.getDatabase().save(scheduleEntry);
					}

					if ( ( scheduleEntry.getType() == 7
							|| scheduleEntry.getType() == 8)
							&& TimeUtils.isSameTimeOfDay(scheduleEntry.getData(), nowMillis) ) {

						scheduleEntry.setLastExecute(TimeUtils.getNowMillis());
						if (scheduleEntry.getType() == 7) {
							applyNetworkAction(true, p, "-1");
						}

						if (scheduleEntry.getType() == 8) {
							scheduleToggle(false, p);
						}

						app.getDatabase().save(scheduleEntry);
					}

					// Types 9 and 10 also need today's weekday flag to be set in the rule's
					// weekday mask.
					if (scheduleEntry.getType() == 9
							|| scheduleEntry.getType() == 10) {
						int calendarFlag = TimeUtils.mapIndexToFlag(TimeUtils.getDayOfWeek(nowMillis));
						if ( TimeUtils.hasFlag( scheduleEntry.getWd(), calendarFlag ) ) {

							if ( TimeUtils.isSameTimeOfDay(scheduleEntry.getData(), nowMillis) ) {
								scheduleEntry.setLastExecute(TimeUtils.getNowMillis());
								if (scheduleEntry.getType() == 9) {
									applyNetworkAction(true, p, "-1");
								}
								if (scheduleEntry.getType() == 10) {
									scheduleToggle(false, p);
								}

								app.getDatabase().save(scheduleEntry);
							}
						}

					}

				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Maps NetworkInfo.State to codes: disabled Wi-Fi 1, disconnecting 11, disconnected 12,
	 * connecting 13, connected 14, and any other state or a failure 10.
	 */
	private int getWifiState() {
		int state = 10;
		try { 
	        NetworkController wmh = new NetworkController(getApplicationContext());
	        wmh.refreshState(NetworkController.NetworkType.A_WIFI);
	        if (wmh.wifiEnabled == false) {
	        	return 1;
	        }
	        state = 10;
	        if (wmh.wifiState == NetworkInfo.State.DISCONNECTING) {state = 11; }
	        if (wmh.wifiState == NetworkInfo.State.DISCONNECTED) {state = 12;  }
	        if (wmh.wifiState == NetworkInfo.State.CONNECTING) {state = 13;  }
	        if (wmh.wifiState == NetworkInfo.State.CONNECTED) {state = 14;  }
	        if (wmh.wifiState == NetworkInfo.State.SUSPENDED) {state = 10; }
	        
		} catch (Exception e) {
		}
		return state;
	}	

    /**
     * Unlike getWifiState there is no code 1 here, so every result lies between 10 and 14.
     */
    private int getMobileState() {
		int state = 10;
		try { 
	        NetworkController wmh = new NetworkController(getApplicationContext());
	        wmh.refreshState(NetworkController.NetworkType.B_MOBILE);
	        state = 10;
	        if (wmh.mobileState == NetworkInfo.State.DISCONNECTING) {state = 11; }
	        if (wmh.mobileState == NetworkInfo.State.DISCONNECTED) {state = 12;  }
	        if (wmh.mobileState == NetworkInfo.State.CONNECTING) {state = 13;  }
	        if (wmh.mobileState == NetworkInfo.State.CONNECTED) {state = 14;  }
	        if (wmh.mobileState == NetworkInfo.State.SUSPENDED) {state = 10; }
	        
		} catch (Exception e) {
		}

		return state;
    }

	/**
	 * Mode 1 also registers the broadcast receivers.
	 */
    public void initialize(int mode) {

		// Mode 2 rebuilds only settings, rules and notification objects; the receivers from mode 1
		// are left as they are.
		try {
       
            final Prefs p = new Prefs(getApplicationContext());
            p.setDefaults(false);
            loadSettings(p);

            channelId = AppUtils.getAppPackageName(getApplicationContext(), false) + ".ONE";
            channelName = "ChannelOne";

            // The database is initialized before handleRuleUpdate because RecordQueries reads the
            // rules through app.
            app = (TMApplication) getApplication();
            app.initDatabase(getApplication().getApplicationContext(), null);

            handleRuleUpdate(true);

			if (mode == 1) {
	            String statusAction = AppUtils.getAppPackageName(getApplicationContext(), false) + ".f_s_na_a";
	            String appAction = AppUtils.getAppPackageName(getApplicationContext(), false) + ".f_a_na_s";
	            String systemEventAction = AppUtils.getAppPackageName(getApplicationContext(), false) + ".f_r1_na_s";
	            String widgetAction = AppUtils.getAppPackageName(getApplicationContext(), false) + ".f_r3_na_s";

	            // Holds the status action that broadcastState sends for every state report.
	            serviceIntent = new Intent(statusAction);

	            // The application, system-event and widget actions are built from the package name
	            // and registered through registerAppReceiver.
	            registerAppReceiver(sourceReceiver, new IntentFilter(appAction));
	            registerAppReceiver(operationReceiver, new IntentFilter(systemEventAction));
	            registerAppReceiver(widgetReceiver, new IntentFilter(widgetAction));

	            final IntentFilter screenStateFilter = new IntentFilter();
	            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
	            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
	            screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
	            screenStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	            screenStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	            screenStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

	            systemEventReceiver = new ReceiverSystemEvent();

	            // The system-event receiver is registered without the private flags because it
	            // listens for broadcasts sent by the system.
	            registerReceiver( systemEventReceiver, screenStateFilter);
			}

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Any existing pending intent with the same request code is cancelled first, then
				// a fresh one is built.
				buildContentIntent().cancel();
                contentIntent = buildContentIntent();
        	} else {
                contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            iconResId = AppUtils.getAppIconRes();

			// Android O and later need a notification channel before the builder can post on
			// channelId; VISIBILITY_SECRET keeps it off the lock screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel.setDescription("Channel one");
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.RED);
				notificationChannel.setShowBadge(false);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				notificationManager.createNotificationChannel(notificationChannel);
			}

            // The custom layout carries the app icon on the left; the right image and both texts
            // are filled in by updateNotification.
            notificationView = new RemoteViews(getPackageName(), R.layout.notification_custom);

            notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setContentTitle(getResources().getString(R.string.d_information))
                    .setContentText(getResources().getString(R.string.d_information))
                    .setShowWhen(false)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(contentIntent)
                    .setContent(notificationView);
            // Ongoing, so the user cannot swipe the notification away.
            notificationBuilder.setOngoing(true);
             
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            	notificationView.setInt(R.id.cn_rl_main, "setBackgroundColor", Color.BLACK);
            }
              	
    	    notificationView.setImageViewResource(R.id.cn_iv_image_left, iconResId);
            notificationView.setTextViewText(R.id.cn_tv_title, "");
    	    notificationView.setTextViewText(R.id.cn_tv_text, "");

        } catch (Exception e) {
        }
    }

    /**
     * Keeps the app's own actions private: from Android 13 the receiver is not exported, and
     * before that senders need the package's INTERNAL permission.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".permission.INTERNAL", null);
		}
	}

    /**
     * The persisted switch is written only when it changes, but the resulting state is always
     * reported to SwitchRequest, even when unchanged.
     */
    public void setServiceEnabled(boolean enable) {
		final Prefs p = new Prefs(getApplicationContext());
		loadSettings(p);
		if (enable == true) {
			if (serviceEnabled == false) {
				p.putBoolean(Prefs.showStatusService, true);
				serviceEnabled = true;
			}
		} else {
			if (serviceEnabled == true) {
				p.putBoolean(Prefs.showStatusService, false);
				serviceEnabled = false;
			}
		}

		SwitchRequest.ToggleAction action = SwitchRequest.ToggleAction.A_TO_UNKNOW;
		if (serviceEnabled == true) {

			action = SwitchRequest.ToggleAction.B_TO_SWITCH_ON;

		} else {

			action = SwitchRequest.ToggleAction.C_TO_SWITCH_OFF;

		}

		SwitchRequest request = new SwitchRequest(getApplicationContext(), SwitchRequest.TargetType.C_TE_SERVICE_USER);
		request.handleResult(request.sourceFor(requestSource), action);

	}

	/**
	 * Runs applyNetworkAction after the configured delay, unless it was cancelled meanwhile.
	 */
	public void scheduleToggle(final boolean enable, final Prefs p) {

		// The runnable checks delayedPending when it fires, so a switch-on in the meantime turns
		// it into a no-op.
		final Runnable r = new Runnable() {
			public void run() {
				try {
					if (delayedPending == true) {

						// For a switch-off the states are saved first; Wi-Fi that is enabled but
						// unconnected (state B) is saved as 14, so a later restore treats Wi-Fi as
						// having been active. Example: Wi-Fi 12 and mobile 12 save 14 and 12.
						if (enable == false) {
							NetworkController.WifiState state = getCombinedState(mainWifiState, mainMobileState);
							int resultM = mainWifiState;
							if (state == NetworkController.WifiState.B_WIFI_ON__CONNECTION_OFF) {
								resultM = 14;
							}
							p.putInt(Prefs.lastWifiSwitch, resultM);
							p.putInt(Prefs.lastMobileSwitch, mainMobileState);
						}
						// The empty mode matches no switch-on rule in applyNetworkAction, so only
						// a switch-off has an effect here.
						applyNetworkAction(enable, p, "");
								delayedPending = false;
							}
				} catch (Exception e) {
				}
		}
		};
		delayedPending = true;
		// With delaySeconds 0 the runnable is posted to run as soon as the handler's thread is
		// free.
		handler.postDelayed(r, delaySeconds * 1000);
	}

	/**
	 * A switch-on tries mobile first and tries Wi-Fi only if mobile was not switched. Mode "0"
	 * restores a network that was active at the last saved switch-off and is inactive now; "2"
	 * turns on inactive mobile and "1" inactive Wi-Fi; "-1" turns on mobile only if it was saved
	 * as active, otherwise Wi-Fi if inactive.
	 */
	public void applyNetworkAction(boolean enable, Prefs p, String defaultMode) {
		if (enable == true) {

			boolean changeMobileState = false;
			// Clearing delayedPending cancels any switch-off still waiting in scheduleToggle.
			delayedPending = false;
			int oldWifiCondition = p.getInt(Prefs.lastWifiSwitch);
			int oldMobileCondition = p.getInt(Prefs.lastMobileSwitch);

			if ((isConnectionActive(NetworkController.NetworkType.B_MOBILE, oldMobileCondition) == true && isConnectionActive(NetworkController.NetworkType.B_MOBILE, mainMobileState) == false && defaultMode.equals("0")) ||
					(isConnectionActive(NetworkController.NetworkType.B_MOBILE, mainMobileState) == false && defaultMode.equals("2")) ||
					(isConnectionActive(NetworkController.NetworkType.B_MOBILE, oldMobileCondition) && oldMobileCondition != 10 && isConnectionActive(NetworkController.NetworkType.B_MOBILE, mainMobileState) == false && defaultMode.equals("-1"))) {
											toggleNetwork(true, NetworkController.NetworkType.B_MOBILE);
				changeMobileState = true;
			}

			if (changeMobileState == false && ((isConnectionActive(NetworkController.NetworkType.A_WIFI, oldWifiCondition) == true &&
                    isConnectionActive(NetworkController.NetworkType.A_WIFI, mainWifiState) == false && defaultMode.equals("0")) ||
                    (isConnectionActive(NetworkController.NetworkType.A_WIFI, mainWifiState) == false && defaultMode.equals("1")) ||
                    (isConnectionActive(NetworkController.NetworkType.A_WIFI, mainWifiState) == false && defaultMode.equals("-1")))
                    ) {
                toggleNetwork(true, NetworkController.NetworkType.A_WIFI);
            }
		} else {
			toggleNetwork(false, null);
		}
	}

	/**
	 * The widgets get the combined state and the service switch; nothing is sent when no ids are
	 * known.
	 */
	public void updateWidgets() {
		try {
			if (widgetIds != null) {
				final NetworkController.WifiState state = getCombinedState(mainWifiState, mainMobileState);
				UpdateWidgetService.updateWidgets(getApplicationContext(), widgetIds, state, serviceEnabled);
			}
		} catch (Exception e) {
		}
	}

    /**
     * Watches the sent bytes every few seconds and schedules switching off when nothing was sent.
     */
    public void startTrafficMonitor(final int mode) {
		// A positive sample gives the bytes sent since the previous pass, or the whole total on
		// the first pass. A sample of 0, including a TrafficStats failure, counts as no traffic
		// and keeps the previous total, and so does -1. Example: totals 5000 and then 5000 give 0
		// and schedule the switch-off.
		if (trafficMonitoring == true && isThreadAlive(wifiThread) == false) {
			final Runnable r = new Runnable() {
				public void run() {
					long counter = 0;
					long lastTxBytes = 0;
					long txBytes = 0;
					try {
						while (trafficMonitoring == true) {
							updateScreenState();
							long s = getTotalTxBytes();
							if (s == 0) {
								s = lastTxBytes;
								txBytes = 0;
							} else {
								if (s > 0) {
									if (counter > 0) {
										txBytes = s - lastTxBytes;
									} else {
										txBytes = s;
									}
								} else {
									if (s == -1) {
										txBytes = 0;
									}
									s = 0;
								}
							}
							// With mode 1 each pass sleeps one second, so counter roughly counts
							// seconds; a timeout of 30 forces no traffic once counter reaches 31.
							if (timeoutSeconds == 0) { txBytes = 0; }
							if (timeoutSeconds > 0 && timeoutSeconds < counter * 1) {
								txBytes = 0;
							}

							if (txBytes == 0) {

								final Prefs p = new Prefs(getApplicationContext());
								loadSettings(p);
								// Scheduling the switch-off and clearing the flag lets the loop
								// end after this pass's sleep.
								scheduleToggle(false, p);
								trafficMonitoring = false;

							}

							counter += 1;
							Thread.sleep(mode * 1000);
							lastTxBytes = s;
						}

					} catch (Exception e) {
					}
				}
			};
			wifiThread = new Thread(r);
			wifiThread.start();
		}
	}

    /**
     * Applies rules once a second while one is due; hasActiveRule is checked before applyRules, so
     * the pass that stops the loop still applies rules once.
     */
    public void startRuleChecker() {
		if (ruleChecking == true  && isThreadAlive(rulesThread) == false) {

			final Runnable r = new Runnable() {
				public void run() {

					try {

						while (ruleChecking == true) {

							if (scheduleEntries != null && scheduleEntries.size() != 0) {

								if (hasActiveRule() == false) {
									ruleChecking = false;
								}

								applyRules();
								Thread.sleep(1000);

							} else {
								// An empty or missing rule list ends the loop at once, without
								// sleeping.
								ruleChecking = false;
							}
						}
					} catch (Exception e) {
					}
				}
			};
			rulesThread = new Thread(r);
			rulesThread.start();
		}

	}
    
    @Override
    public void onRebind(Intent intent) {
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null once releaseResources(1) has run.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
            
            // initialize(1) runs before running is set, so the receivers and notification objects
            // exist from the start; the traffic flag is raised so a later startTrafficMonitor call
            // can start its thread.
            initialize(1);
			running = true;
			trafficMonitoring = true;
			ruleChecking = false;

			AppUtils.checkSourceFlags(8, "onCreate");

		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
        try {
			// Clearing both loop flags lets the worker threads end after their current pass;
			// releaseResources(1) then removes the notification and unregisters the receivers.
			running = false;
			trafficMonitoring = false;
			ruleChecking = false;
        	releaseResources(1);
        	identifier = "";
			AppUtils.checkSourceFlags(8, "onDestroy");
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			AppUtils.checkSourceFlags(8, "onStart");
		} catch (Exception e) {
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			AppUtils.checkSourceFlags(8, "onStartCommand");

			// Settings, widget ids and rules are refreshed on every start, but the network states
			// are read only on the first start, since the receivers keep them current afterwards.
			final Prefs p = new Prefs(getApplicationContext());
			loadSettings(p);
			if (intent != null) {
				try {
					loadFromIntent(intent);
				} catch (Exception ex) {
				}
			}
			startCount += 1;
			
			loadWidgetIds(p);

            if (initialized == false) {

                mainWifiState = getWifiState();
                mainMobileState = getMobileState();

                initialized = true;
            }

			// Decided once: armed when Wi-Fi is enabled but nothing is connected, otherwise marked
			// done.
			if (vibrateState == 0) {
				final NetworkController.WifiState state = getCombinedState(mainWifiState, mainMobileState);
				if (state == NetworkController.WifiState.B_WIFI_ON__CONNECTION_OFF) {
					vibrateState = 1;
				} else {
					vibrateState = 2;
				}
			}

			boolean clearMemory = false;
			final long nowMillis = TimeUtils.getNowMillis();
            // Rules are re-read from storage when the last load is over a minute old; otherwise
            // the cached list is reused.
            if (nowMillis - lastRuleCheck > (60 * 1000)) {
				clearMemory = true;
			}
			handleRuleUpdate(clearMemory);

			updateScreenState();
            // While the screen is off, the notification, the widgets and the status broadcast are
            // left as they are.
            if (screenOn == true) {
                updateNotification(1);
                updateWidgets();
                broadcastState(serviceEnabled, mainWifiState, mainMobileState, "", 1);
            }

            super.onStartCommand( intent, flags, startId);
		} catch (Exception e) {
		}
		// START_STICKY is returned even when the work above failed, so the system still restarts
		// the service.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
	}

}
