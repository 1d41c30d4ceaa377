/*
 * Starts the main service when it is not running, and otherwise relays a request and state to the
 * app's listeners by broadcast; it can also stop the service after a wait. requestState is the
 * entry point. It compares the service's current identifier with the session key this instance
 * last saw. If the service is not running, the instance is not busy and there is no match, it
 * stops any old service and alarm, starts a watcher thread, and then starts the service with a
 * fresh timestamp identifier and a repeating alarm. The watcher polls for the identifier and
 * broadcasts once it appears. The busy flag, sessionKey and the thread fields are shared between
 * callers and these background threads.
 */
package eu.valriza.tools.wifiauto.services;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import eu.valriza.tools.wifiauto.tools.AppUtils;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

import java.util.Calendar;

public class ServiceLauncher {
    public static enum StartSource {
    	A_STS_UNKNOWN(0),
    	B_STS_ACTIVITY(1),
    	C_STS_RECEIVER_SYSTEM(2),
    	D_STS_WIDGET(3);

    	private int code;

    	private StartSource(int c) {
    		code = c;
    	}
    }
    
    /** Variables */
    private String sessionKey="";
	private StartSource source=StartSource.A_STS_UNKNOWN;
    private Context context=null;
    private Handler handler=null;
    /**
     * True from the moment a watcher or stop thread is started until that thread clears it; while
     * true, requestState takes the broadcast path instead of starting the service again.
     */
    private boolean busy=false;
    
    /** Threads */
    private Thread startThread=null;
    private Thread waitThread=null;
    
    /** Processes */
	private Intent statusIntent=null;
	private int maxRetries=100;

	
	/**
	 * Constructor
	 */
	public ServiceLauncher(Context pContext,StartSource pSource,Handler pHandler) {
		super();
		context=pContext;
		source=pSource;
		handler=pHandler;
	}

	
	/**
	 * Send message to caller
	 */
	private void sendMessage(int state) {
		// Without a handler, state messages such as 600 are dropped.
		if (handler!=null) {
			Message msg=handler.obtainMessage();
			msg.what=state;
			msg.arg1=0;
			msg.arg2=0;
			handler.sendMessage(msg);
		}
	}


	/**
	 * Check is thread is running
	 */
	private boolean isRunning(Thread pThread) {
		// A started thread counts until it ends, also while it sleeps in its poll loop.
		if (pThread==null)
			return false;
		else 
			return pThread.isAlive();
	}



	
	/**
	 * Start background thread which wait for real start of main service
	 */
	private void waitAndNotify(int request,int state,int [] widgetIds) {
		// Only one watcher runs per instance. If the previous one is still alive, the call does
		// nothing, and no broadcast is queued for this request.
		if (!isRunning(startThread)) {
			Runnable runnable=new Runnable() {
				public void run() {
					try {
						String ident=ServiceMainApplication.getIdentifier();
						int k=0;
						// Polls at most 10 times at 500 ms, about 5 s in all. If the identifier is
						// still empty after that, nothing is broadcast and sessionKey keeps its
						// old value.
						while ((ident.equals(""))&&(k<10)) {
							k++;
							Thread.sleep(500);
							ident=ServiceMainApplication.getIdentifier();
						}
						if (!ident.equals("")) {
							sessionKey=ident;

							/** Broadcast event to Widget and Receiver */
							if (source==ServiceLauncher.StartSource.C_STS_RECEIVER_SYSTEM
								||source==ServiceLauncher.StartSource.D_STS_WIDGET)
								broadcastState(request,state,widgetIds);
						}
						busy=false;
					} catch (Exception ex1) {
					}
				}
			};
			try {
				// busy is set before the thread starts, so a requestState arriving meanwhile only
				// broadcasts instead of starting the service a second time.
				busy=true;
				startThread=new Thread(runnable);
				startThread.start();
			} catch (Exception ex) {
				busy=false;
			}
		}
	}

	
	/**
	 * Start or delegate launch service
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static void startServiceCompat(Context context,Intent intent) {
		// From Android O a background caller must use startForegroundService, and the started
		// service then has to call startForeground within the platform's time limit.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
			context.startForegroundService(intent);
	    else
	    	context.startService(intent);		
	}

	/**
	 * Start service with given configuration
	 */
	private static void startMainService(Context context,ServiceConnection connection,
			boolean startService, boolean bindService,boolean startAlarm,
			int request,String identifier,int[] widgetIds) {
		try {
			Context appContext=context.getApplicationContext();
		    Intent intent=new Intent(appContext,ServiceMainApplication.class);
			// The service reads the request under von_mode, the session identifier under
			// s_identifier and the widget ids under widget_id; requestState always passes request
			// 1 here.
			intent.putExtra("von_mode",request);
			intent.putExtra("s_identifier",identifier);
			intent.putExtra("widget_id",widgetIds);

			/** Start service directly */
			if (startService) startServiceCompat(context,intent);
				
			/** Start service alarm */
			if (startAlarm) {
				// The alarm first fires one second from now and then repeats every 10000 ms as an
				// RTC_WAKEUP alarm, each time sending this same intent to the service.
				Calendar cal=Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				cal.add(Calendar.SECOND,1);
       
				AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				PendingIntent pintent=PendingIntent.getService(context,0,intent,0);
				am.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),10000,pintent);
			}
		} catch (Exception exc) {

		}
	}
	
	/**
	 * Broadcast service state
	 */
	private void broadcastState(int request,int state,int[] widgetIds) {
		try {
			/** Create intent (only first time) */
			if (statusIntent==null) {
				/** Create intent for a receiver event */
				if (source==ServiceLauncher.StartSource.C_STS_RECEIVER_SYSTEM) {
					// The action is the app's package name plus a fixed suffix; receiver and
					// widget get different suffixes, so each listener sees only its own events.
					String action=AppUtils.getAppPackageName(context.getApplicationContext(),false);
					action=action+".f_r1_na_s";
				    statusIntent=new Intent(action);
				}

				/** Create intent for a widget event */
				if (source==ServiceLauncher.StartSource.D_STS_WIDGET) {
					String action=AppUtils.getAppPackageName(context.getApplicationContext(),false);
					action=action+".f_r3_na_s";
				    statusIntent=new Intent(action);
				}
			}
			
			/** Fill with specific data and send intent */
			if (statusIntent!=null) {
				
				/** Fill intent for a receiver event */
				if (source==ServiceLauncher.StartSource.C_STS_RECEIVER_SYSTEM) {
					statusIntent.putExtra("i_operation",request);
					statusIntent.putExtra("i_mode",state);
				}

				/** Fill intent for a widget event */
				if (source==ServiceLauncher.StartSource.D_STS_WIDGET) {
					statusIntent.putExtra("i_widget_mode",state);
					statusIntent.putExtra("widget_id",widgetIds);
				}
				
				/** Send intent */
				context.sendBroadcast(statusIntent);
			}			
		} catch (Exception ex) {}		
	}
	
	/**
	 * Stop the service
	 */
	private static void stopMainService(Context context,ServiceConnection connection, 
			boolean stopService, boolean unbindService,boolean stopAlarm) {
		try {
		    Context appContext=context.getApplicationContext();
	        Intent intent=new Intent(appContext,ServiceMainApplication.class);

	        /** Stop the service */
	        if (stopService)
	        	appContext.stopService(intent);
			
			/** Unbind service to activity */
			if (unbindService)
				if (connection!=null)
					context.unbindService(connection);

			/** Stop service alarm */
	        if (stopAlarm) {
	  	       AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		       // This matches the PendingIntent made in startMainService because matching ignores
		       // extras, and the component and request code 0 are the same; cancelling both the
		       // alarm and the PendingIntent ends the repeats.
		       PendingIntent pintent=PendingIntent.getService(context,0,intent,0);
		       am.cancel(pintent);
		       pintent.cancel();
	        }
		} catch (Exception exc) {
			
		}
	}
	

	
	/**
	 * Stop the service
	 */
	public void stopServiceDelayed() {
		// The thread waits up to about 5 s (10 × 500 ms) for a manual override, then stops the
		// service and its alarm either way, clears busy and sends message 600 to the handler.
		if (!isRunning(waitThread)) {
			Runnable runnable=new Runnable() {
				public void run() {
					try {
						boolean manOverride=ServiceMainApplication.isManualOverride();
						int k=0;
						while ((!manOverride)&&(k<10)) {
							k++;
							Thread.sleep(500);
							manOverride=ServiceMainApplication.isManualOverride();
						}
						stopMainService(context,null,true,false,true);
						busy=false;
						sendMessage(600);
					} catch (Exception ex1) { }
				}
			};
			try {
				busy=true;
				waitThread=new Thread(runnable);
				waitThread.start();
			} catch (Exception ex) {busy=false;}
		}
	}

	
	/**
	 * Request to change state of switches
	 */
	public void requestState(int request,int state,int[] widgetIdsS,int[] widgetIdsN) {
		try {
			// The system receiver starts with isDoing true, but an empty identifier forces it to
			// false. A_STS_UNKNOWN always stays true. For the activity and the widget, a new
			// instance has an empty sessionKey, so isDoing is false until a broadcast or a watcher
			// stores the identifier.
			String ident=ServiceMainApplication.getIdentifier();
			/** Activity and widget sources need the current non-empty session */
			boolean isDoing=(source!=ServiceLauncher.StartSource.B_STS_ACTIVITY)&&(source!=ServiceLauncher.StartSource.D_STS_WIDGET);
			if (!isDoing)
				isDoing=(sessionKey.equals(ident))&&(!ident.equals(""));

			if ((source==ServiceLauncher.StartSource.C_STS_RECEIVER_SYSTEM)&&((ident.equals(""))))
				isDoing=false;

			// Any one of the three conditions leads to the broadcast path and adopts the current
			// identifier as the session key. For example, a system-receiver launcher with a
			// non-empty identifier broadcasts even if isRunning reports false.
			if ((ServiceMainApplication.isRunning())||(busy)||(isDoing)) {
				sessionKey=ident;
				
				/** Broadcast event to receiver and widget */
				if (source==ServiceLauncher.StartSource.C_STS_RECEIVER_SYSTEM
					||source==ServiceLauncher.StartSource.D_STS_WIDGET) {
					broadcastState(request,state,widgetIdsN);
				}
			
			} else {
				// The old service and alarm are stopped first, and the watcher starts before the
				// new service so it can pick up the new identifier. widgetIdsS go to the service,
				// while widgetIdsN go to the later broadcast.
				String sessionIdentifier=TimeUtils.getCurrentTimestamp();
				stopMainService(context,null,true,false,true);
				waitAndNotify(request,state,widgetIdsN);
				startMainService(context,null,true,false,true,1,
								 sessionIdentifier,widgetIdsS);
			}
		} catch (Exception exc) {
		}
	}

}
