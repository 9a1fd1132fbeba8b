/*
 * A non-cancelable dialog that asks for the server base URL, built from the "title" and "message"
 * arguments. onResume fills in the last saved entry or a default. The positive button passes the
 * text to UrlManager.setBaseUrl and saves it under "inputDomain" in the "baseUrl" preferences,
 * where onResume reads it back. Every dismissal is reported to the optional listener.
 */
package jp.pelleria.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import jp.pelleria.R;

public class InputUrlDialogFragment extends DialogFragment {

    public static final String BTN_TEXT = "Submit";

    private OnDismissFragmentListener mDismissFragmentListener;

    public void setDismissFragmentListener(OnDismissFragmentListener listener) {
        mDismissFragmentListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(bundle.getString("title", ""))
                .setMessage(bundle.getString("message", ""))
                .setCancelable(false)
                .setView(R.layout.input_url_dialog);

        // BTN_TEXT is used as an argument key, not as the label; without that argument the label
        // is the "dialog.select.ok" message.
        builder.setPositiveButton(bundle.getString(BTN_TEXT, getMessage("dialog.select.ok")), (dialog, which) -> {
            EditText editView = getDialog().findViewById(R.id.input_base_url);
            UrlManager.setBaseUrl(editView.getText().toString());
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("baseUrl", Activity.MODE_PRIVATE).edit();
            editor.putString("inputDomain", editView.getText().toString());
            // commit() writes synchronously, so the value is saved before the dialog closes and
            // the next onResume finds it.
            editor.commit();
        });

        AlertDialog ad = builder.create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);

        return ad;
    }

    private String getMessage(String key) {
        return new MessageManager(getActivity()).get(key);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog is not restored later; the dismissal still reaches
        // the listener through onDismiss.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences baseUrlPrefs = getActivity().getSharedPreferences("baseUrl", Activity.MODE_PRIVATE);
        String inputDomain = baseUrlPrefs.getString("inputDomain", "");
        // The field is looked up here because the dialog's views exist only after it has been
        // shown, which happens before onResume.
        EditText inputBaseUrl = getDialog().findViewById(R.id.input_base_url);
        inputBaseUrl.setHint("server.example");
        inputBaseUrl.setText("server.example");
        // A saved non-empty domain replaces the default text; otherwise the default stays.
        if (inputDomain.length() > 0) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            layoutInflater.inflate(R.layout.input_url_dialog, null, false);
            inputBaseUrl.setText(inputDomain, TextView.BufferType.EDITABLE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mDismissFragmentListener != null) {
            mDismissFragmentListener.onDismissFragment(dialog);
        }
    }

    public interface OnDismissFragmentListener {
        void onDismissFragment(DialogInterface dialog);
    }
}
