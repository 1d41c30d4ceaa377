/*
 * Shows two toggles, one for wifi and one for the background service, and keeps them in step with
 * the service through broadcasts. A click sends a request on the action formed from the package
 * name plus ".f_a_na_s". Replies arrive on the ".f_s_na_a" action at statusReceiver, which
 * overwrites serviceStarted, wifiState and mobileState and redraws through updateButtons. The
 * click listeners read those same three fields to decide what to request. onCreateView binds the
 * views and registers the receiver, onPause unregisters it and clears sourceIntent, and onResume
 * binds again.
 */
package eu.valriza.tools.wifiauto;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import eu.valriza.tools.wifiauto.adapter.TaskAdapter;
import eu.valriza.tools.wifiauto.database.Task;
import eu.valriza.tools.wifiauto.prefs.Prefs;
import eu.valriza.tools.wifiauto.services.NetworkController;
import eu.valriza.tools.wifiauto.services.ServiceMainApplication;
import eu.valriza.tools.wifiauto.tools.AppUtils;
import eu.valriza.tools.wifiauto.tools.TMApplication;

import java.util.ArrayList;

public class MainFragment extends Fragment {
    private TMApplication app;
    private FrameLayout startWifiLayout;
    private ImageButton wifiButton;
    private TextView wifiText;
    private FrameLayout serviceLayout;
    private ImageButton serviceButton;
    private TextView serviceText;
    private ArrayList<Task> tasks = new ArrayList<>();
    private TaskAdapter adapter = null;
    /**
     * Mirrors of the service state that drive the buttons; 10 is the start value and also the
     * fallback statusReceiver uses when an extra is missing.
     */
    private boolean serviceStarted = false;
    private int wifiState = 10;
    private int mobileState = 10;

    Intent sourceIntent;
    Prefs prefs = null;

    private Handler handler;

    public MainFragment() {
    }

    /**
     * The handler comes from the host. With the no-argument constructor, used when the system
     * recreates the fragment, sendMessage takes the host activity's handler.
     */
    @SuppressLint("ValidFragment")
    public MainFragment(Handler handler) {
        this.handler = handler;
    }

    /**
     * Sets what and obj and zeroes both args. If no handler can be found or sending fails, the
     * exception is swallowed and the message is dropped without notice.
     */
    private void sendMessage(int what, Object obj) {
        try {
            if (handler == null)
                handler = ((MainActivity) getActivity()).handler;
            Message m = handler.obtainMessage();
            m.what = what;
            m.arg1 = 0;
            m.arg2 = 0;
            m.obj = obj;
            handler.sendMessage(m);
        } catch (Exception e) {
        }
    }

    /**
     * One Intent object is reused, so every extra is rewritten on each call. Mode 1 is the wifi
     * toggle, 2 the service toggle and 3 the state query from bindViews. This does nothing after
     * onPause has cleared sourceIntent, until onResume binds the views again.
     */
    private void sendStartBroadcast(int mode, boolean autoStartService, boolean autoStartWifi) {
        try {
            if (sourceIntent != null) {
                sourceIntent.putExtra("i_source", 1);
                sourceIntent.putExtra("i_mode", mode);
                sourceIntent.putExtra("b_service_started", autoStartService);
                sourceIntent.putExtra("b_wifi_started", autoStartWifi);
                getActivity().sendBroadcast(sourceIntent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The service button depends only on serviceStarted. The wifi button depends on the combined
     * wifi and mobile state: state A offers start, while B and C both offer stop but use different
     * icons (switching versus enabled). For a combined state matching none of the three, the wifi
     * button keeps whatever it showed before.
     */
    private void updateButtons() {
        if (serviceStarted) {
            serviceButton.setImageResource(R.drawable.na_selector_ib_service_enabled);
            serviceText.setText(getResources().getString(R.string.d_service) + " " + getResources().getString(R.string.d_stop));

        } else {
            serviceButton.setImageResource(R.drawable.na_selector_ib_service_disabled);
            serviceText.setText(getResources().getString(R.string.d_service) + " " + getResources().getString(R.string.d_start));
        }

        NetworkController.WifiState state = ServiceMainApplication.getCombinedState(wifiState, mobileState);

        if (state == NetworkController.WifiState.A_WIFI_OFF__CONNECTION_OFF) {
            wifiButton.setImageResource(R.drawable.na_selector_ib_wifi_disabled);
            wifiText.setText(getResources().getString(R.string.d_wifi) + " " + getResources().getString(R.string.d_start));
        }

        if (state == NetworkController.WifiState.B_WIFI_ON__CONNECTION_OFF) {
            wifiButton.setImageResource(R.drawable.na_selector_ib_wifi_switching);
            wifiText.setText(getResources().getString(R.string.d_wifi) + " " + getResources().getString(R.string.d_stop));
        }

        if (state == NetworkController.WifiState.C_WIFI_ON__CONNECTION_ON) {
            wifiButton.setImageResource(R.drawable.na_selector_ib_wifi_enabled);
            wifiText.setText(getResources().getString(R.string.d_wifi) + " " + getResources().getString(R.string.d_stop));
        }
    }

    /**
     * Empty hook run by afterBind once binding has finished; a subclass can override it.
     */
    protected void onReady() {

    }

    /**
     * Runs from onCreateView and again from onResume after a pause, so it registers the receiver
     * and reassigns every view field each time. The outer catch swallows any failure, so an error
     * partway through leaves the later views unbound and their buttons inert.
     */
    protected void bindViews(View rootView, Bundle savedInstanceState) {
        try {
            app = (TMApplication) getActivity().getApplication();
            String actionSource = AppUtils.getAppPackageName(getActivity().getApplicationContext(), false) + ".f_a_na_s";
            String actionMy = AppUtils.getAppPackageName(getActivity().getApplicationContext(), false) + ".f_s_na_a";

            // Kept in its own try so a failed registration does not stop the views from binding;
            // sourceIntent may then stay null, which silences sendStartBroadcast.
            try {
                sourceIntent = new Intent(actionSource);
                getActivity().registerReceiver(statusReceiver, new IntentFilter(actionMy));
            }
            catch(Exception e) {
            }

            prefs = new Prefs(getActivity().getApplicationContext());

            startWifiLayout = (FrameLayout)rootView.findViewById(R.id.fm_fl_start_stop_wifi);
            startWifiLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // autoStartWifi ends up true only in state A, so the click works as a
                        // toggle. For example, in state A it sends mode 1 with b_wifi_started
                        // true, and in B or C it sends false. The current service flag is passed
                        // through unchanged.
                        NetworkController.WifiState state = ServiceMainApplication.getCombinedState(wifiState, mobileState);
                        boolean autoStartWifi = (state == NetworkController.WifiState.A_WIFI_OFF__CONNECTION_OFF);
                        if (state == NetworkController.WifiState.B_WIFI_ON__CONNECTION_OFF) {
                            autoStartWifi = false;
                        }
                        if (state == NetworkController.WifiState.C_WIFI_ON__CONNECTION_ON) {
                            autoStartWifi = false;
                        }
                        sendStartBroadcast(1, serviceStarted, autoStartWifi);
                    }
                    catch (Exception e) {
                    }
                }
            });

            wifiButton = (ImageButton)rootView.findViewById(R.id.fm_ib_start_stop_wifi);
            wifiText = (TextView)rootView.findViewById(R.id.fm_tv_start_stop_wifi);

            serviceLayout = (FrameLayout)rootView.findViewById(R.id.fm_fl_start_stop_service);
            serviceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Requests the opposite of the last known flag; if serviceStarted is true,
                        // mode 2 goes out with b_service_started false.
                        boolean autoStartService = !serviceStarted;
                        sendStartBroadcast(2, autoStartService, false);
                    }
                    catch (Exception e) {
                    }
                }
            });

            serviceButton = (ImageButton)rootView.findViewById(R.id.fm_ib_start_stop_service);
            serviceText = (TextView)rootView.findViewById(R.id.fm_tv_start_stop_service);

            // When the service is not running, the fields keep false and 10/10, and no state query
            // is sent.
            if (ServiceMainApplication.isRunning()) {
                serviceStarted = ServiceMainApplication.isServiceEnabled();
                wifiState = ServiceMainApplication.getMainWifiState();
                mobileState = ServiceMainApplication.getMainMobileState();
                // Ask the service for its current state
                sendStartBroadcast(3, false, false);
            }

            // Draws the seeded state at once rather than waiting for the service's reply.
            updateButtons();

            afterBind();
        }
        catch(Exception e) {
        }
    }

    protected void afterBind() {
        try {
            onReady();
        }
        catch(Exception e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = 0;

        // Picks the portrait or landscape layout from the current configuration.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutId = R.layout.fragment_main_p;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutId = R.layout.fragment_main_l;
        }

        View rootView = inflater.inflate(layoutId, container, false);

        bindViews(rootView, savedInstanceState);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause unregistered the receiver; binding again registers it and asks for the state.
        if (sourceIntent == null && getView() != null)
            bindViews(getView(), null);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws if the receiver is not registered; the catch absorbs that.
            // Clearing sourceIntent turns off sendStartBroadcast until onResume binds again.
            getActivity().unregisterReceiver(statusReceiver);
            if (sourceIntent != null) {
                sourceIntent = null;
            }
        }
        catch(Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    // Receives state updates broadcast by the service
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String status = "";
                int mode = 0;

                status = intent.getStringExtra("s_error");
                // Every reply overwrites all three fields, falling back to false and 10 for
                // missing extras, before the error check below.
                serviceStarted = intent.getBooleanExtra("b_is_service_started", false);
                wifiState = intent.getIntExtra("i_main_wifi_state", 10);
                mobileState = intent.getIntExtra("i_main_mobile_state", 10);
                mode = intent.getIntExtra("i_mode", 0);
                NetworkController.WifiState newWifiState = ServiceMainApplication.getCombinedState(wifiState, mobileState);

                // The buttons are redrawn only when s_error is an empty string.
                if (status.equals("")) {
                    updateButtons();
                    // Mode 2 answers a service toggle. When that reply reports wifi and connection
                    // both on, message 1 goes to the host handler; other modes only redraw.
                    if (mode == 2) {
                        if (newWifiState == NetworkController.WifiState.C_WIFI_ON__CONNECTION_ON) {
                            sendMessage(1, null);
                        }
                    }
                }
            }
            catch (Exception e) {
            }
        }
    };
}
