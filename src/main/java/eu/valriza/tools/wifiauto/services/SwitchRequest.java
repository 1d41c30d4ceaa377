/*
 * Sets a preference key and a delay for a switch target type, and maps numeric source codes to
 * SwitchSource values. The constructor picks the key and the delay from the type through
 * applyType. handleResult has an empty body, so nothing passed to it has any effect.
 */
package eu.valriza.tools.wifiauto.services;

import android.content.Context;

import eu.valriza.tools.wifiauto.prefs.Prefs;

import java.util.ArrayList;

public class SwitchRequest {
	public enum ToggleAction {
		A_TO_UNKNOW(0), 
		B_TO_SWITCH_ON(1),
		C_TO_SWITCH_OFF(2);

	   private int code;
	
	   private ToggleAction(int c) {
	      code = c;
	   }
	}

	public enum TargetType {
		A_TE_WIFI_SYSTEM(1),
		B_TE_MOBILE_SYSTEM(2),
		C_TE_SERVICE_USER(3),
		D_TE_WIFI_USER(4),
		E_TE_MOBILE_USER(5);

	   private int code;
	
	   private TargetType(int c) {
	      code = c;
	   }
	}

	public enum SwitchSource {
		A_SE_EMPTY(1),
		B_SE_APP(2),
		C_SE_RECEIVER(3),
		D_SE_WIDGET(4),
		E_SE_ALARM(5);

	   private int code;
	
	   private SwitchSource(int c) {
	      code = c;
	   }
	}

	private Context context=null;
	private TargetType type=TargetType.A_TE_WIFI_SYSTEM;
	private String target="";
	private int delay=0;
	
	private ArrayList<Object> pending=new ArrayList<Object>();

	
	/**
	 * Constructor
	 */
	public SwitchRequest(Context pContext, TargetType pType) {
		context=pContext;
		type=pType;		
		applyType();
	}

	
	/**
	 * Apply type of request configuration
	 */
	private void applyType() {
		// System and user variants of Wi-Fi share the Wi-Fi key and a delay of 10, and the mobile
		// variants share the mobile key and 10. The service type gets its own key and 20; the unit
		// is not shown here.
		switch (type) {
		case A_TE_WIFI_SYSTEM:
		case D_TE_WIFI_USER:
			target=Prefs.lastWifiSwitch;
			delay=10;
			break;
		case B_TE_MOBILE_SYSTEM:
		case E_TE_MOBILE_USER:
			target=Prefs.lastMobileSwitch;
			delay=10;
			break;
		case C_TE_SERVICE_USER:
			target=Prefs.lastServiceSwitch;
			delay=20;
			break;
		}
	}

	
	/**
	 * Get source for a request based on source code
	 */
	public SwitchSource sourceFor(int sourceCode) {
		SwitchSource source=SwitchSource.A_SE_EMPTY;
		// Codes 1 and 2 both give B_SE_APP, 3 gives D_SE_WIDGET (whose own code is 4), 4 gives
		// C_SE_RECEIVER and 5 gives E_SE_ALARM. Anything else, such as 0 or 6, stays A_SE_EMPTY.
		switch (sourceCode) {
		case 1:
		case 2:
			source=SwitchSource.B_SE_APP;
			break;			
		case 4:
			source=SwitchSource.C_SE_RECEIVER;
			break;			
		case 3:
			source=SwitchSource.D_SE_WIDGET;
			break;			
		case 5:
			source=SwitchSource.E_SE_ALARM;
			break;			
		}
		return source;
	}
	
	
	/**
	 * Does nothing
	 */
	public void handleResult(SwitchSource source,ToggleAction toggle) {
		
	}
	
}
