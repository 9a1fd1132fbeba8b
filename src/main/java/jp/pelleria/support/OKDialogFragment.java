/*
 * A single-button dialog built from the "title" and "message" arguments, with its label from
 * "OKText" or the "dialog.select.ok" message. Back and outside touches cannot cancel it, and it
 * dismisses on pause unless disableDismissForPause ran first.
 */
package jp.pelleria.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class OKDialogFragment extends DialogFragment {

    public static final String OK_TEXT = "OKText";

    DialogInterface.OnClickListener onClickListener;
    private Boolean isDismissPause = true;

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(bundle.getString("title", ""))
                .setMessage(bundle.getString("message", ""));
        setCancelable(false);
        // The listener is read when the dialog is built, so setOnClickListener must come before
        // that; a null listener just closes the dialog.
        builder.setPositiveButton(bundle.getString(OK_TEXT, getMessage("dialog.select.ok")), onClickListener);

        return builder.create();
    }

    private String getMessage(String key) {
        return new MessageManager(getActivity()).get(key);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(isDismissPause) {
            dismiss();
        }
    }

    public void disableDismissForPause() {
        isDismissPause = false;
    }
}
