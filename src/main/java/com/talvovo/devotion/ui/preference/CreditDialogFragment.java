/*
 * Shows the licence of one credit item in an alert dialog. showCredit packs the item into the
 * fragment arguments and shows the dialog under the tag "credit". onCreateDialog reads the item
 * back and uses its summary as the title and readLicense as the message.
 */
package com.talvovo.devotion.ui.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;

import com.talvovo.devotion.ui.fragments.SetCreditPreferenceFragment;

/**
 * Shows the licence text of a credit row (asset licenses/&lt;name&gt;).
 */
public class CreditDialogFragment extends DialogFragment {
    private static final String ARG_CREDIT = "credit";

    public static void showCredit(Fragment host, SetCreditPreferenceFragment.CreditItem item) {
        CreditDialogFragment dialog = new CreditDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CREDIT, item);
        dialog.setArguments(args);
        dialog.show(host.getFragmentManager(), ARG_CREDIT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The item comes from the arguments, not from a field, so it is still there when the
        // system recreates the dialog.
        SetCreditPreferenceFragment.CreditItem item = getArguments().getParcelable(ARG_CREDIT);
        return new AlertDialog.Builder(getActivity())
                .setTitle(item.summary)
                .setMessage(item.readLicense())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
