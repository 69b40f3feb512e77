/*
 * Builds an HTTP sign-in prompt on a SmartDialog and routes the user's button choice to one of two
 * optional callbacks. The constructor fills the message with host and realm and wires the confirm
 * listener in initDialog. Callers then set listeners and call show. Each listener field is read
 * only when a button is pressed, so listeners may be set after construction, and a null listener
 * means that choice does nothing.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.ui.smart.widget.SmartDialog;

public class HttpAuthenticationDialog {
    public interface OkListener {
        void onOk(String host, String realm, String username, String password);
    }

    public interface CancelListener {
        void onCancel();
    }

    private final Context context;

    private SmartDialog dialog;

    private EditText editText;

    private final String host;

    private final String realm;

    private OkListener okListener;

    private CancelListener cancelListener;

    public HttpAuthenticationDialog(Context context, String host, String realm) {
        this.context = context;
        this.host = host;
        this.realm = realm;
        initDialog();
    }

    public void setOkListener(OkListener okListener) {
        this.okListener = okListener;
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void show() {
        dialog.showSafely();
        editText.requestFocus();
    }

    private void initDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        // "%s1" and "%s2" are literal markers in the string resource, replaced as plain text
        // rather than format specifiers; a null host or realm makes String.replace throw a
        // NullPointerException.
        String message = context.getText(R.string.sign_in_to).toString().replace("%s1", host).replace("%s2", realm);
        // Button order matters: index 0 is the action button, which onConfirm treats as OK, and
        // index 1 is cancel.
        String[] action = new String[] { context.getString(R.string.action), context.getString(R.string.cancel) };
        String user = context.getString(R.string.username);
        String password = context.getString(R.string.password);
        dialog = new SmartDialog(context);
        dialog.showConfirm(message, user, password, action);
        editText = (EditText) view.findViewById(R.id.edittext1);
        dialog.setConfirmListener(new SmartDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(int which, String name, String value) {
                // Only index 0 reaches okListener, passing the stored host and realm with the
                // entered name and value; any other index goes to cancelListener.
                if (which == 0) {
                    if (okListener != null)
                        okListener.onOk(host, realm, name, value);
                } else {
                    if (cancelListener != null)
                        cancelListener.onCancel();
                }
            }
        });
        // Asks the window to show the soft keyboard along with the dialog so the credentials can
        // be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
