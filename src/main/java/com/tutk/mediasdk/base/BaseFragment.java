/*
 * Base for MVP screens built as fragments. onCreateView wraps the subclass layout from inflateView
 * below a shared action bar. onActivityCreated then creates the dialog handler, runs initActionBar
 * and initView, gets the presenter from initPresenter, binds it and calls its initData. Most
 * IBaseView feedback methods post messages to a DialogHandler created on the main thread, so a
 * presenter may call them from another thread while the dialogs and toasts are still built on the
 * main thread. onDestroyView undoes the setup in reverse, so the feedback methods work only
 * between those two callbacks.
 */
package com.tutk.mediasdk.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.custom.dialog.CustomAlertDialog;
import com.tutk.mediasdk.custom.dialog.CustomProgressDialog;
import com.tutk.mediasdk.custom.view.CustomAutoScrollViewFragment;
import com.tutk.mediasdk.utils.LogUtils;
import com.tutk.mediasdk.utils.PermissionUtils;
import com.tutk.mediasdk.utils.WindowUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment<T extends BasePresenter> extends CustomAutoScrollViewFragment implements IBaseView {
    private static final String DIALOG_DATA = "data";
    /**
     * Message codes for DialogHandler; each show or dismiss method posts one of them, and the
     * handler's switch does the work.
     */
    private static final int HANDLER_DISMISS_LOADING = 100;
    private static final int HANDLER_SHOW_LOADING = 101;
    private static final int HANDLER_SHOW_SINGLE_DIALOG = 102;
    private static final int HANDLER_SHOW_TOAST = 103;
    public final String TAG = getClass().getSimpleName();
    /**
     * Set in onActivityCreated and nulled in onDestroyView, so it is null outside that window.
     */
    public T mPresenter;
    public ConstraintLayout layout_actionbar;
    public ImageView image_title;
    public TextView tv_title;
    public TextView tv_left;
    public TextView tv_right;
    public ImageButton btn_left;
    public ImageButton btn_right;
    /**
     * Created in onActivityCreated on the main thread, so its messages are handled there; it owns
     * the open progress dialog, the alert dialog and the shared toast.
     */
    private DialogHandler mHandler;

    /**
     * Returns true when already granted. Otherwise it starts the system request from this fragment
     * and returns false, and the outcome arrives later in this fragment's onRequestPermissionsResult.
     */
    public boolean checkPermission(@NonNull String permission, int code) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{permission}, code);
        return false;
    }

    /**
     * The dismiss is queued behind any show already posted, so a showLoading followed by
     * dismissLoading from a worker thread ends with the dialog closed.
     */
    public synchronized void dismissLoading() {
        mHandler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler must exist before initView and initData run, since either may call a show
        // method, which posts to it.
        mHandler = new DialogHandler(getContext());
        initActionBar();
        initView();
        mPresenter = initPresenter();
        // Binding comes before initData, so the presenter's getView and getContext already return
        // this fragment and its context when loading starts.
        mPresenter.bind(this);
        mPresenter.initData();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A vertical wrapper from the shared action bar layout; the subclass layout is appended to
        // it below the bar.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.layout_actionbar, container, false);
        FrameLayout layout_frame = linearLayout.findViewById(R.id.layout_frame);
        layout_actionbar = linearLayout.findViewById(R.id.layout_actionbar);
        image_title = linearLayout.findViewById(R.id.image_title);
        tv_title = linearLayout.findViewById(R.id.tv_title);
        tv_left = linearLayout.findViewById(R.id.tv_left);
        tv_right = linearLayout.findViewById(R.id.tv_right);

        btn_left = linearLayout.findViewById(R.id.btn_left);
        btn_right = linearLayout.findViewById(R.id.btn_right);

        //計算actionbar高度
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // A translucent status bar lets the content start under it, so a spacer the height of the
        // status bar keeps the bar's contents visible.
        int statusHeight = WindowUtils.getStatusHeight(getActivity());
        ViewGroup.LayoutParams frameLayoutParams = layout_frame.getLayoutParams();
        frameLayoutParams.height = statusHeight;
        layout_frame.setLayoutParams(frameLayoutParams);

        ViewGroup.LayoutParams layoutParams = layout_actionbar.getLayoutParams();
        // The bar grows by the status height. For example, an actionbar_height of 150 px and a 60
        // px status bar give a 60 px spacer and a 210 px bar.
        layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.actionbar_height) + statusHeight;
        layout_actionbar.setLayoutParams(layoutParams);

        // Appended after the bar inside the vertical wrapper, so the screen's own layout sits
        // below it.
        linearLayout.addView(inflater.inflate(inflateView(), container, false));
        return linearLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding drops the presenter's P2P listener registrations. Queued show messages are
        // dropped and open dialogs closed with the view. After this, any show or dismiss call on
        // this fragment would hit the null handler.
        mPresenter.unbind();
        mPresenter = null;
        mHandler.removeCallbacksAndMessages(null);
        if (mHandler.progressDialog != null) mHandler.progressDialog.dismiss();
        if (mHandler.alertDialog != null) mHandler.alertDialog.dismiss();
        mHandler = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtils.i(TAG, " == onRequestPermissionsResult == ");
        // Only the first result is forwarded. For a multi-permission request from the varargs
        // checkPermission, only the first permission's outcome reaches PermissionUtils, and an
        // empty result array forwards nothing.
        if (grantResults.length > 0) {
            PermissionUtils.injectActivity((Activity) getContext(), grantResults[0] == PackageManager.PERMISSION_GRANTED, requestCode);
        }
    }

    public void showFinishToast(@StringRes final int resId) {
        // Unlike the other toasts, this one bypasses the handler and its shared toast: it posts
        // straight to the activity's UI thread and makes a new toast each time.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), getString(resId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The first call opens a progress dialog with the message, and while it is open later calls
     * only replace its text; two showLoading calls in a row leave one dialog showing the second
     * text.
     */
    public synchronized void showLoading(String message) {
        Message msg = mHandler.obtainMessage();
        msg.what = HANDLER_SHOW_LOADING;
        msg.obj = message;
        mHandler.sendMessage(msg);
    }

    public synchronized void showNetWorkError() {
        Message msg = mHandler.obtainMessage();
        msg.what = HANDLER_SHOW_TOAST;
        // The text is resolved on the calling thread, then takes the same shared-toast path as
        // showToast.
        msg.obj = getString(R.string.tips_network_error);
        mHandler.sendMessage(msg);
    }

    @Override
    public void showSingleDialog(String message, CustomAlertDialog.OnDialogSingleClickLister listener) {
        // The message travels in the Bundle under DIALOG_DATA and the listener, possibly null, in
        // obj; each call opens a new dialog, and the handler keeps only the latest in alertDialog.
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_DATA, message);
        Message msg = mHandler.obtainMessage();
        msg.what = HANDLER_SHOW_SINGLE_DIALOG;
        msg.setData(bundle);
        msg.obj = listener;
        mHandler.sendMessage(msg);

    }

    @Override
    public void showToast(String content) {
        Message msg = mHandler.obtainMessage();
        msg.what = HANDLER_SHOW_TOAST;
        msg.obj = content;
        mHandler.sendMessage(msg);
    }

    /**
     * Requests only the permissions not yet granted, from this fragment, with request code 0, which
     * the result handler reports.
     */
    public void checkPermission(@NonNull String... permission) {
        List<String> permissions = new ArrayList<>();
        for (String p : permission) {
            if (ContextCompat.checkSelfPermission(getActivity(), p) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(p);
            }
        }
        if (permissions.size() > 0) {
            // When every permission is already granted, no request is made and
            // onRequestPermissionsResult is not called.
            requestPermissions(permissions.toArray(new String[]{}), 0);
        }
    }

    /**
     * Layout resource placed below the action bar in onCreateView.
     */
    public abstract int inflateView();

    /**
     * Called from onActivityCreated after initActionBar and initView; the result is bound
     * immediately, so it must not be null.
     */
    public abstract T initPresenter();

    public abstract void initActionBar();

    public abstract void initView();


    @Override
    public void showToast(int resId) {
        Message msg = mHandler.obtainMessage();
        msg.what = HANDLER_SHOW_TOAST;
        msg.obj = getString(resId);
        mHandler.sendMessage(msg);
    }

    /**
     * Static, and holds its context weakly through the base class; its three fields are read and
     * written on the main thread, in handleMessage and in onDestroyView.
     */
    private static class DialogHandler extends BaseWeakReferenceHandler {

        private CustomProgressDialog progressDialog;
        private CustomAlertDialog alertDialog;
        private Toast toast;

        private DialogHandler(Context mContext) {
            super(mContext);
        }

        @SuppressLint("ShowToast")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_DISMISS_LOADING:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Nulling the field makes the next show message create a fresh dialog instead
                    // of updating a dismissed one.
                    progressDialog = null;
                    break;

                case HANDLER_SHOW_LOADING:
                    if (progressDialog == null) {
                        // dispatchMessage has just checked that the weak context is still set and,
                        // for an Activity, not finishing.
                        progressDialog = new CustomProgressDialog(mWeakReference.get(), (String) msg.obj);
                        progressDialog.show();
                    } else {
                        progressDialog.setMessage((String) msg.obj);
                    }

                    break;

                case HANDLER_SHOW_SINGLE_DIALOG:
                    CustomAlertDialog.OnDialogSingleClickLister listener = null;
                    if (msg.obj != null) {
                        listener = (CustomAlertDialog.OnDialogSingleClickLister) msg.obj;
                    }
                    // The single button is labelled with text_ok from the context's resources.
                    alertDialog = new CustomAlertDialog(mWeakReference.get(), msg.getData().getString(DIALOG_DATA), mWeakReference.get().getString(R.string.text_ok));
                    alertDialog.setOnDialogSingleClickListener(listener);
                    alertDialog.show();
                    break;

                case HANDLER_SHOW_TOAST:

                    // One toast is kept and reused, so quick successive messages change its text
                    // instead of creating a new toast each time.
                    if (toast == null) {
                        toast = Toast.makeText(mWeakReference.get(), (String) msg.obj, Toast.LENGTH_SHORT);
                    } else {
                        toast.setText((String) msg.obj);
                    }
                    toast.show();

                    break;
            }
        }
    }
}
