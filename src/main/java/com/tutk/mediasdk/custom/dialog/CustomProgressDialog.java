/*
 * A centered progress dialog that shows a message and can change that text later. It dismisses
 * itself as soon as its window loses focus.
 */
package com.tutk.mediasdk.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.tutk.mediasdk.R;

public class CustomProgressDialog extends Dialog {

    private TextView tv_msg;

    public CustomProgressDialog(Context context, String msg) {
        this(context, msg, R.style.CustomProgressDialog);
    }

    private CustomProgressDialog(Context context, String msg, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.layout_dialog_progress);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        setCanceledOnTouchOutside(false);
        tv_msg = findViewById(R.id.tv_msg);
        if (tv_msg != null) {
            tv_msg.setText(msg);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Any window that takes focus, such as another dialog or activity, closes this one.
        if (!hasFocus) {
            dismiss();
        }
    }

    public void setMessage(String msg) {
        // Null when the layout lacks tv_msg, in which case the call is ignored.
        if (tv_msg != null) {
            tv_msg.setText(msg);
        }
    }

}
