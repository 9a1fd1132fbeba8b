/*
 * Shows a non-cancelable two-button dialog built from the fragment's arguments. The title, message
 * and optional button labels come from the Bundle, and default labels are looked up through
 * MessageManager. setOnClickListeners must be called before the dialog is created, because
 * onCreateDialog hands the stored listeners to the buttons. The dialog closes itself when the
 * fragment pauses.
 */
package jp.pelleria.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 単純なYes/NoダイアログであるdialogFragment
 */

public class YesNoDialogFragment extends DialogFragment {
    public static final String YES_TEXT = "YesText";
    public static final String NO_TEXT = "NoText";

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, so all
     * settings come from getArguments.
     */
    public YesNoDialogFragment(){}

    /**
     * The listeners are plain fields and are not saved in the Bundle. A recreated fragment
     * therefore has null listeners, and its buttons only dismiss the dialog.
     */
    DialogInterface.OnClickListener onYesClickListener;
    DialogInterface.OnClickListener onNoClickListener;

    public void setOnClickListeners(DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        onYesClickListener = onYes;
        onNoClickListener = onNo;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        AlertDialog.Builder dialog =
                new AlertDialog.Builder(getActivity())
                        .setTitle(args.getString("title", ""))
                        .setMessage(args.getString("message", ""));
        // Back presses and outside taps no longer close the dialog, so only the two buttons do.
        setCancelable(false);

        // YES_TEXT and NO_TEXT override the default labels, which come from the message keys
        // dialog.select.yes and dialog.select.no.
        String yesStr = args.getString(YES_TEXT, getMessage("dialog.select.yes"));
        String noStr = args.getString(NO_TEXT, getMessage("dialog.select.no"));
        dialog.setPositiveButton(yesStr, onYesClickListener);
        dialog.setNegativeButton(noStr, onNoClickListener);

        return dialog.create();
    }

    private String getMessage(String key) {
        MessageManager mm = new MessageManager(getActivity());
        return mm.get(key);
    }


    // 一時停止時にダイアログを閉じる
    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog does not come back when the app returns to the
        // foreground, and no button choice is reported.
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
