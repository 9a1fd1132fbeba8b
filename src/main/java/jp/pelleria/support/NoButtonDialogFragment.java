/*
 * Shows a modal alert built only from a title and a message in the fragment's arguments, with no
 * buttons and no cancelling, so nothing inside the dialog can close it.
 */
package jp.pelleria.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * ボタンのないダイアログ（DialogManager.hideFragmentで閉じる）
 */
public class NoButtonDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must be set before the dialog is shown; a missing title or message key
        // gives an empty string, not null.
        Bundle bundle = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(bundle.getString("title", ""))
                .setMessage(bundle.getString("message", ""));
        setCancelable(false);

        return builder.create();
    }
}
