/*
 * Shows a confirmation dialog whose texts and payload travel in the fragment's argument Bundle, so
 * they survive the fragment being recreated. newInstance packs an action id, three button titles,
 * a database id and a coordinate pair, and onCreateDialog unpacks them and builds an AlertDialog.
 * The positive button hands the full payload to the hosting MainActivity's handleAction. The
 * neutral and negative buttons only report the action id through onEvent. The fragment therefore
 * must be attached to a MainActivity.
 */
package eu.valriza.tools.wifiauto.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import eu.valriza.tools.wifiauto.MainActivity;
import eu.valriza.tools.wifiauto.R;

public class ActionDialogFragment extends DialogFragment {

    /**
     * The keys written here must match the ones read back in onCreateDialog. The negative and
     * neutral titles must be non-null, and an empty string means that button is left out.
     */
    public static ActionDialogFragment newInstance(final int id, final String title, final String message,
                                                   final String buttonPositiveTitle, final String buttonNegativeTitle, final String buttonNeutralTitle,
                                                   final long dbId, final double latitude, final double longitude) {
        ActionDialogFragment fragment = new ActionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive_title", buttonPositiveTitle);
        args.putString("negative_title", buttonNegativeTitle);
        args.putString("neutral_title", buttonNeutralTitle);
        args.putLong("db_id", dbId);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are read again on each creation, for example after rotation, instead of being
        // kept in fields.
        final int id = getArguments().getInt("id");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String buttonPositiveTitle = getArguments().getString("positive_title");
        String buttonNegativeTitle = getArguments().getString("negative_title");
        String buttonNeutralTitle = getArguments().getString("neutral_title");
        final long dbId = getArguments().getLong("db_id");
        final double latitude = getArguments().getDouble("latitude");
        final double longitude = getArguments().getDouble("longitude");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setIcon(AppUtils.getAppIconRes());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        // The positive button is always added, even when its title is empty.
        dialogBuilder.setPositiveButton(buttonPositiveTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).handleAction(id, dbId, latitude, longitude);
            }
        });
        // Neutral and negative both route to onEvent with the same id, so the activity cannot tell
        // which of the two was pressed.
        if (!buttonNeutralTitle.equals("")) {
            dialogBuilder.setNeutralButton(buttonNeutralTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).onEvent(id);
                }
            });
        }
        if (!buttonNegativeTitle.equals("")) {
            dialogBuilder.setNegativeButton(buttonNegativeTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).onEvent(id);
                }
            });
        }
        return dialogBuilder.create();
    }

}
