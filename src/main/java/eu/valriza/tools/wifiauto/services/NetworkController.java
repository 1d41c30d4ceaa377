/*
 * Reads Wi-Fi and mobile connection status from the system into public fields, and switches Wi-Fi
 * and mobile data on or off. Callers run refreshState for one NetworkType and then read that
 * type's fields; each refresh overwrites only the fields of the type it was given. setWifiEnabled
 * refreshes Wi-Fi state itself before deciding whether turning Wi-Fi on is needed.
 * setMobileDataEnabled reaches a non-public method of the connectivity service through reflection
 * and can run as a lookup-only test.
 */
package eu.valriza.tools.wifiauto.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkController {
	/** Enumerate network type */
	public static enum NetworkType {A_WIFI,B_MOBILE};

	/** Enumerate wifi state */
	public static enum WifiState {A_WIFI_OFF__CONNECTION_OFF,
								  B_WIFI_ON__CONNECTION_OFF,
								  C_WIFI_ON__CONNECTION_ON};

	/** Public wifi state variables */
	public boolean wifiEnabled=false;
	public boolean wifiConnected=false;
	public boolean wifiConnectedOrConnecting=false;
	public boolean wifiAvailable=false;
	/**
	 * These defaults, UNKNOWN and DISCONNECTED, stay in place until the first Wi-Fi refresh that
	 * gets past reading the NetworkInfo.
	 */
	public NetworkInfo.State wifiState=NetworkInfo.State.UNKNOWN;
	public NetworkInfo.DetailedState wifiDetailedState=NetworkInfo.DetailedState.DISCONNECTED;
	
	/** Public mobile network state variables */
	public boolean mobileConnected=false;
	public boolean mobileConnectedOrConnecting=false;
	public boolean mobileAvailable=false;
	public NetworkInfo.State mobileState=NetworkInfo.State.UNKNOWN;

	
	/** Service context */
	private Context context=null;


	/**
	 * Constructor 
	 */
	public NetworkController(Context pContext) {
		context=pContext;
	}

	
	/**
	 * Refresh info about network
	 */
	public void refreshState(NetworkType networkType) {
		// Any exception ends the refresh silently, and fields not yet assigned keep their earlier
		// values; a null NetworkInfo, for example, throws at the first getter.
		try {
			ConnectivityManager connManager=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				
			/** Determinate mobile network type */
			int type=ConnectivityManager.TYPE_MOBILE;
			// type starts as TYPE_MOBILE, so B_MOBILE needs no case here. Only A_WIFI switches
			// type, and it also records whether the radio is enabled, which WifiManager reports
			// apart from the connection state.
			switch (networkType) {
			case A_WIFI:
				type=ConnectivityManager.TYPE_WIFI;
				WifiManager wifiMgr=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				wifiEnabled=wifiMgr.isWifiEnabled();
				break;
			default:
				break;
			}

			/** Get information about network */
			NetworkInfo info=connManager.getNetworkInfo(type);
	
			/** Get network properties */
			switch (networkType) {
			case A_WIFI:
				wifiState=info.getState();
				wifiDetailedState=info.getDetailedState();
				wifiConnected=info.isConnected();
				wifiConnectedOrConnecting=info.isConnectedOrConnecting();
				wifiAvailable=info.isAvailable();
				break;
			case B_MOBILE:
				mobileState=info.getState();
				mobileConnected=info.isConnected();
				mobileConnectedOrConnecting=info.isConnectedOrConnecting();
				mobileAvailable=info.isAvailable();
				break;
			}

		} catch (Exception ex) {
		}
	}

	
	/**
	 * Set wifi state 
	 */
	public boolean setWifiEnabled(boolean enabled) {
		boolean ret=false;
		try {
			WifiManager wifiMgr=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			/** Refresh current status of connection */
			refreshState(NetworkType.A_WIFI);

			/** Switch On or Off wifi */
			if (enabled) {
				// Turning Wi-Fi on is skipped while it is already connected or connecting, and ret
				// then stays false. So false means either that nothing was needed or that the call
				// failed.
				if (!wifiConnectedOrConnecting)
					ret=wifiMgr.setWifiEnabled(true);
			} else {
				// Turning Wi-Fi off always calls the manager, with no check of the refreshed
				// state.
				ret=wifiMgr.setWifiEnabled(false);
			}

		} catch (Exception ex) {
		}
		return ret;
	}

	
    /** 
     * Set mobile data enabled 
     */
    public boolean setMobileDataEnabled(boolean enabled,boolean testOnly) {
    	ConnectivityManager conman=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	boolean ret=false;
    	try {
    	
    		/** Need reflection to get access to hidden aspect */
        	final Class conmanClass=Class.forName(conman.getClass().getName());
    	    // The private field mService of the ConnectivityManager instance holds the service
    	    // object whose class declares setMobileDataEnabled(boolean).
    	    final Field connectivityManagerField=conmanClass.getDeclaredField("mService");
    	    connectivityManagerField.setAccessible(true);

    	    /** Get the internal connectivity service object */
    	    final Object connectivityManager=connectivityManagerField.get(conman);
    	    final Class connectivityManagerClass=Class.forName(connectivityManager.getClass().getName());
    	    
    	    /** Call the hidden method to disable/enable mobile data */
    		final Method setMobileDataEnabledMethod=connectivityManagerClass.getDeclaredMethod("setMobileDataEnabled",Boolean.TYPE);
    		setMobileDataEnabledMethod.setAccessible(true);
    		// With testOnly set, only the lookup runs, so true means the method was found and made
    		// accessible, not that mobile data changed.
    		if (!testOnly) setMobileDataEnabledMethod.invoke(connectivityManager,enabled);
    	    ret=true;
    	  
    	} catch (ClassNotFoundException exc) {
    		exc.printStackTrace();
    	} catch (InvocationTargetException exc) {
    		exc.printStackTrace();
    	} catch (NoSuchMethodException exc) {
    		exc.printStackTrace();
    	} catch (IllegalAccessException exc) {
    		exc.printStackTrace();
    	} catch (NoSuchFieldException exc) {
    		exc.printStackTrace();
    	} catch (Exception exc) {
    		exc.printStackTrace();
    	}
		return ret;
	}	

	
}
