/*
 * The message travels in the fragment's arguments, which the framework keeps across recreation.
 * Any way of closing the dialog, whether OK, back or a tap outside, goes through onDismiss.
 */
package com.pelranor.ctapps.pelranor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells the parent about delayed invoices. Once dismissed, ParentHomeActivity.isDismissed keeps it
 * from showing again.
 */
public class InvoiceDelayDialogFragment extends DialogFragment {

    public static InvoiceDelayDialogFragment newInstance(String message) {
        InvoiceDelayDialogFragment fragment = new InvoiceDelayDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Delayed invoices")
                .setMessage(getArguments().getString("message"))
                .setPositiveButton("OK", null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The flag is static, so it holds for the rest of the process, across activities.
        ParentHomeActivity.isDismissed = true;
    }
}
