/*
 * Fills a two-tile list each time the view is built and hands it, with the fragment's handler, to
 * IconGridAdapter. Taps come back through that handler to MessageCallback, which picks the action
 * from the tile's code.
 */
package eu.valriza.tools.wifiauto;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import eu.valriza.tools.wifiauto.adapter.IconGridAdapter;
import eu.valriza.tools.wifiauto.model.StatusItem;
import eu.valriza.tools.wifiauto.tools.AppUtils;

import java.util.ArrayList;

/**
 * Our apps screen: an icon grid of the full version and the developer's site. A tap arrives from
 * IconGridAdapter as message 1 with the item and opens it.
 */
public class OurAppsFragment extends Fragment {

    private ArrayList<StatusItem> items = new ArrayList<StatusItem>();

    /**
     * Bound to the looper of the thread that constructs the fragment, and shared by every adapter
     * that onCreateView creates.
     */
    Handler handler = new Handler(new MessageCallback());

    class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1) {
                StatusItem item = (StatusItem) message.obj;
                // Codes match the ids given to the tiles in onCreateView, and any other code does
                // nothing. The true flag yields the full version's package, as the store link in
                // the grid test shows.
                if (item.code == 1)
                    AppUtils.openStoreLink(getActivity(), AppUtils.getAppPackageName(getActivity(), true));
                if (item.code == 2)
                    AppUtils.openDeveloperSite(getActivity());
            }
            // False leaves the message unhandled, so Handler also calls its own handleMessage,
            // which does nothing for a plain Handler.
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_our_apps, container, false);
        // The list field outlives the view, so without clearing it every recreated view would add
        // two more tiles.
        items.clear();
        items.add(new StatusItem(1, R.string.o_full_version, R.drawable.wifiautodemo, 0, null));
        items.add(new StatusItem(2, R.string.o_developer_site, R.drawable.developer_site, 0, null));
        GridView grid = (GridView) view.findViewById(R.id.foa_gv_apps);
        grid.setAdapter(new IconGridAdapter(getActivity(), R.layout.item_icon_grid_view, items, handler));
        return view;
    }
}
