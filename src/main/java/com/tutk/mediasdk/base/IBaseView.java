/*
 * Feedback a presenter can ask its view for: dialogs, a loading indicator and toasts. BaseFragment
 * posts each through its handler, except showFinishToast.
 */
package com.tutk.mediasdk.base;

import androidx.annotation.StringRes;

import com.tutk.mediasdk.custom.dialog.CustomAlertDialog;

public interface IBaseView {
    void showSingleDialog(String message, CustomAlertDialog.OnDialogSingleClickLister listener);

    void showLoading(String content);

    void dismissLoading();

    void showToast(String content);

    void showToast(@StringRes int resId);

    void showFinishToast(@StringRes int resId);

    void showNetWorkError();


}
