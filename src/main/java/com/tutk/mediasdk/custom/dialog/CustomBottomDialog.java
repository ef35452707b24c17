/*
 * A non-cancelable dialog anchored to the bottom of the screen with three text buttons: a title
 * button and two option buttons. All three buttons send clicks to one onClick, which matches the
 * view id and sends the click to the optional listener. The dialog is always dismissed before the
 * listener is called.
 */
package com.tutk.mediasdk.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.tutk.mediasdk.R;

public class CustomBottomDialog extends Dialog implements View.OnClickListener {
    /**
     * Set in the constructor from the inflated layout, so they are usable only after
     * setContentView.
     */
    private Button btn_first, btn_second, btn_title;
    /**
     * Optional. When it is null, a click just dismisses the dialog.
     */
    private OnDialogClickLister clickLister;

    public CustomBottomDialog(Context context, String title, String first, String second) {
        this(context, R.style.CustomBottomDialog, title, first, second);
    }

    private CustomBottomDialog(Context context, int themeResId, String title, String first, String second) {
        super(context, themeResId);
        // Must run before the findViewById calls below, or they would find no views.
        setContentView(R.layout.layout_dialog_botoom);
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
        getWindow().setWindowAnimations(R.style.bottom_anim_style);
        btn_first = findViewById(R.id.btn_first);
        btn_first.setText(first);
        btn_first.setOnClickListener(this);
        btn_second = findViewById(R.id.btn_second);
        btn_second.setText(second);
        btn_second.setOnClickListener(this);
        btn_title = findViewById(R.id.btn_title);
        btn_title.setText(title);
        btn_title.setOnClickListener(this);
        // With back and outside taps both disabled, the only way this dialog closes is by pressing
        // one of its three buttons or by calling dismiss from code.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }


    private void first_click(DialogInterface dialogInterface) {
        // Dismissed first, so a listener that shows another dialog is not stacked on this one.
        dialogInterface.dismiss();
        if (clickLister != null) {
            clickLister.firstClick(dialogInterface);
        }
    }

    private void second_click(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        if (clickLister != null) {
            clickLister.secondClick(dialogInterface);
        }
    }

    private void title_click(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        if (clickLister != null) {
            clickLister.titleClick(dialogInterface);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The null checks skip any button the layout did not provide.
        if (btn_first != null && id == btn_first.getId()) {
            first_click(this);
        } else if (btn_second != null && id == btn_second.getId()) {
            second_click(this);
        } else if (btn_title != null && id == btn_title.getId()) {
            title_click(this);
        }


    }

    public void setOnDialogClickListener(OnDialogClickLister dialogClickListener) {
        clickLister = dialogClickListener;
    }

    /**
     * Each callback gets this dialog, already dismissed.
     */
    public interface OnDialogClickLister {
        void firstClick(DialogInterface dialogInterface);

        void secondClick(DialogInterface dialogInterface);

        void titleClick(DialogInterface dialogInterface);
    }
}
