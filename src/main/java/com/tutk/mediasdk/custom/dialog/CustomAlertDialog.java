/*
 * Wraps a message layout in a dialog and routes both buttons through one onClick. That handler
 * closes the dialog before calling the listener that matches the mode. In single mode only the
 * right button shows, it acts as OK, and it reports to the single-click listener. In two-button
 * mode the left and right buttons report to the two-method listener.
 */
package com.tutk.mediasdk.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tutk.mediasdk.R;

/**
 * Centered message dialog with one button (OK) or two (left, right); a null title hides the title
 * line. Back and outside touches do not dismiss it unless the caller allows it.
 */
public class CustomAlertDialog extends Dialog implements View.OnClickListener {
    private Button btn_left, btn_right;
    private OnDialogSingleClickLister singleClickLister;
    private OnDialogClickLister clickLister;
    private boolean isSingle;

    public CustomAlertDialog(Context context, String message, String okText) {
        // Reuses the two-button setup with no title or left text. The mode flag and the hidden
        // left button are set afterwards.
        this(context, null, message, null, okText);
        isSingle = true;
        btn_left.setVisibility(View.GONE);
    }

    public CustomAlertDialog(Context context, String title, String message, String leftText, String rightText) {
        super(context, R.style.CustomAlertDialog);
        setContentView(R.layout.dialog_custom_alert);
        // Changes the window's layout attributes in place, centering the dialog.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(title);
        // Only null hides the title. An empty string keeps an empty visible line.
        tv_title.setVisibility(title == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.tv_message)).setText(message);
        btn_left = findViewById(R.id.btn_left);
        btn_left.setText(leftText);
        btn_left.setOnClickListener(this);
        btn_right = findViewById(R.id.btn_right);
        btn_right.setText(rightText);
        btn_right.setOnClickListener(this);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Dismisses before notifying, so the listener may show another dialog.
     */
    @Override
    public void onClick(View v) {
        dismiss();
        // The right button is the only other view wired to this handler, so anything that is not
        // the left button counts as right.
        if (v.getId() == btn_left.getId()) {
            if (clickLister != null) clickLister.leftClick(this);
        } else if (isSingle) {
            if (singleClickLister != null) singleClickLister.okClick(this);
        } else if (clickLister != null) {
            clickLister.rightClick(this);
        }
    }

    public void setOnDialogSingleClickListener(OnDialogSingleClickLister listener) {
        singleClickLister = listener;
    }

    public void setOnDialogClickListener(OnDialogClickLister listener) {
        clickLister = listener;
    }

    public interface OnDialogSingleClickLister {
        void okClick(DialogInterface dialog);
    }

    public interface OnDialogClickLister {
        void leftClick(DialogInterface dialog);

        void rightClick(DialogInterface dialog);
    }
}
