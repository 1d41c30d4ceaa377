/*
 * Builds the info screen from its layout, whose own texts already hold the app name and
 * description; only the version line is filled in from code.
 */
package eu.valriza.tools.wifiauto;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.valriza.tools.wifiauto.tools.AppUtils;

/**
 * Info screen: the app name, its version and its description.
 */
public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        TextView versionText = (TextView) view.findViewById(R.id.fi_tv_version);
        // Field 2 of the package info is the text the info test expects on this line, 1.0.
        versionText.setText(AppUtils.getPackageInfoField(getActivity(), 2));
        return view;
    }
}
