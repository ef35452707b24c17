/*
 * Base screen that places each subclass's layout below a shared action bar drawn under a
 * translucent status bar. It then runs the subclass hooks in a fixed order: initActionBar,
 * initView, initPresenter, presenter binding and finally initData. Toast, loading and dialog
 * requests made through the IBaseView methods become messages for one UiHandler, which creates,
 * reuses and updates the widgets as it handles each message. Permission checks request any missing
 * permissions, and onRequestPermissionsResult passes PermissionUtils one granted-or-denied verdict
 * with the request code. onDestroy unbinds the presenter and closes the open dialogs.
 */
package com.tutk.mediasdk.base;

import android.annotation.SuppressLint;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.custom.dialog.CustomAlertDialog;
import com.tutk.mediasdk.custom.dialog.CustomProgressDialog;
import com.tutk.mediasdk.utils.LogUtils;
import com.tutk.mediasdk.utils.PermissionUtils;
import com.tutk.mediasdk.utils.WindowUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 1.统一管理沉浸式状态栏与 actionbar
 * 2.统一管理吐司、加载框与对话框
 *
 * @param <T> 子类特有的 presenter 被泛型化
 */
public abstract class BaseActivity<T extends BasePresenter> extends AppCompatActivity implements IBaseView {

  /**
   * Message codes for UiHandler's switch; each must differ from the others.
   */
  private static final int HANDLER_SHOW_TOAST = 103;
  private static final int HANDLER_SHOW_SINGLE_DIALOG = 102;
  private static final int HANDLER_SHOW_LOADING = 101;
  private static final int HANDLER_DISMISS_LOADING = 100;
  private static final String DIALOG_DATA = "data";

  private UiHandler mHandler;

  public ConstraintLayout layout_actionbar;
  public ImageView image_title;
  public TextView tv_title;
  public TextView tv_left, tv_right;
  public ImageButton btn_left, btn_right;
  /**
   * 强转类型，变成子类的 presenter 类型
   */
  public T mPresenter;
  /**
   * Taken from the runtime class, so logs name the concrete subclass.
   */
  public final String TAG = getClass().getSimpleName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout parent =
        (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_actionbar, null);
    FrameLayout layout_frame = parent.findViewById(R.id.layout_frame);
    layout_actionbar = parent.findViewById(R.id.layout_actionbar);

    image_title = parent.findViewById(R.id.image_title);
    tv_title = parent.findViewById(R.id.tv_title);
    tv_left = parent.findViewById(R.id.tv_left);
    tv_right = parent.findViewById(R.id.tv_right);
    btn_left = parent.findViewById(R.id.btn_left);
    btn_right = parent.findViewById(R.id.btn_right);

    // With a translucent status bar the content starts at the top of the screen. layout_frame
    // therefore becomes a spacer exactly as tall as the status bar, and the action bar grows by
    // the same amount; for example, a 144 px action bar height plus a 72 px status bar gives 216
    // px.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

    int statusHeight = WindowUtils.getStatusHeight(this);
    ViewGroup.LayoutParams frameLayoutParams = layout_frame.getLayoutParams();
    frameLayoutParams.height = statusHeight;
    layout_frame.setLayoutParams(frameLayoutParams);

    ViewGroup.LayoutParams lp = layout_actionbar.getLayoutParams();
    lp.height = getResources().getDimensionPixelOffset(R.dimen.actionbar_height) + statusHeight;
    layout_actionbar.setLayoutParams(lp);

    // Inflated against parent without attaching, so the subclass root keeps the layout params from
    // its XML before it is added beneath the action bar.
    View view = LayoutInflater.from(this).inflate(inflateView(), parent, false);
    parent.addView(view);

    setContentView(parent);

    // Created before the hooks run, because initView, initPresenter or initData may already call
    // the show methods.
    mHandler = new UiHandler(this);

    initActionBar();
    initView();

    mPresenter = initPresenter();
    // Binding must come before initData so the presenter can reach this view while loading.
    mPresenter.bind(this);

    mPresenter.initData();

  }

  /**
   * 初始化 View
   */
  public abstract void initView();

  /**
   * 初始化 actionbar
   */
  public abstract void initActionBar();

  /**
   * 初始化 mPresenter
   */
  public abstract T initPresenter();


  /**
   * 子类内容布局的 ID
   *
   * @return id
   */
  public abstract int inflateView();

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mPresenter.unbind();
    mPresenter = null;
    // Queued show messages are dropped and open dialogs closed with the screen. After this, any
    // show* call throws a NullPointerException, because mHandler is null.
    mHandler.removeCallbacksAndMessages(null);
    if (mHandler.progressDialog != null) mHandler.progressDialog.dismiss();
    if (mHandler.alertDialog != null) mHandler.alertDialog.dismiss();
    mHandler = null;
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    LogUtils.i(TAG, " == onRequestPermissionsResult == ");
    // Granted only when every requested permission was, reported under the request's own code.
    if (grantResults.length > 0) {
      boolean granted = true;
      for (int result : grantResults) {
        // Any denial clears the flag: GRANTED followed by DENIED yields false.
        granted &= result == PackageManager.PERMISSION_GRANTED;
      }
      if (granted) {//同意
        PermissionUtils.injectActivity(this, true, requestCode);
      } else {//拒绝
        PermissionUtils.injectActivity(this, false, requestCode);
      }
    }
  }

  /**
   * Returns true at once when the permission is held. Otherwise it starts the request and returns
   * false, and the answer arrives later in onRequestPermissionsResult under requestCode.
   */
  public boolean checkPermission(String permission, int requestCode) {
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
      return true;
    } else {
      ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
      return false;
    }
  }

  @Override
  public void showToast(String string) {
    // obtainMessage takes a pooled Message already targeted at mHandler.
    Message message = mHandler.obtainMessage();
    message.what = HANDLER_SHOW_TOAST;
    message.obj = string;
    mHandler.sendMessage(message);
  }

  @Override
  public void showToast(int string) {
    Message message = mHandler.obtainMessage();
    message.what = HANDLER_SHOW_TOAST;
    // The resource ID is resolved to text here, on the calling thread, before the message is
    // queued.
    message.obj = getString(string);
    mHandler.sendMessage(message);
  }

  /**
   * synchronized locks the activity instance while the message is built and queued.
   */
  @Override
  public synchronized void showSingleDialog(String string,
      CustomAlertDialog.OnDialogSingleClickLister listener) {
    Bundle bundle = new Bundle();
    bundle.putString(DIALOG_DATA, string);

    Message message = mHandler.obtainMessage();
    message.what = HANDLER_SHOW_SINGLE_DIALOG;
    message.setData(bundle);
    // The listener rides in obj and the text in the Bundle, since obj holds only one value.
    message.obj = listener;
    mHandler.sendMessage(message);
  }

  @Override
  public synchronized void showLoading(String msg) {
    Message message = mHandler.obtainMessage();
    message.what = HANDLER_SHOW_LOADING;
    message.obj = msg;
    mHandler.sendMessage(message);
  }

  @Override
  public synchronized void dismissLoading() {
    mHandler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
  }

  @Override
  public synchronized void showNetWorkError() {
    Message message = mHandler.obtainMessage();
    message.what = HANDLER_SHOW_TOAST;
    message.obj = getString(R.string.tips_network_error);
    mHandler.sendMessage(message);
  }

  /**
   * Uses request code 0, which the result handler reports.
   */
  public void checkPermission(String... permissions) {
    // Only permissions not yet held are requested; if all are held, no request is made and no
    // result callback follows.
    List<String> permissionList = new ArrayList<>();

    for (String permission : permissions) {
      if (ContextCompat
          .checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        permissionList.add(permission);
      }
    }
    if (permissionList.size() > 0) {
      ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), 0);
    }
  }

  @Override
  public void showFinishToast(int res) {
    // Posts through runOnUiThread rather than mHandler, and makes a fresh Toast each time instead
    // of reusing the shared one.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(BaseActivity.this, getString(res), Toast.LENGTH_SHORT).show();
      }
    });
  }

  private static class UiHandler extends BaseWeakReferenceHandler {

    /**
     * One toast is reused, so rapid messages replace its text instead of queuing several toasts.
     */
    private Toast toast;
    private CustomProgressDialog progressDialog;
    private CustomAlertDialog alertDialog;

    private UiHandler(Context context) {
      super(context);
    }

    @SuppressLint("ShowToast")
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      switch (msg.what) {
        case HANDLER_DISMISS_LOADING:
          if (progressDialog != null)
            progressDialog.dismiss();
          // Cleared after dismissal so the next show builds a new dialog.
          progressDialog = null;
          break;

        case HANDLER_SHOW_LOADING:

          // While a dialog is open, further show requests only change its text, and one dismiss
          // closes it no matter how many shows came before.
          if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(mWeakReference.get(), (String) msg.obj);
            progressDialog.show();
          } else {
            progressDialog.setMessage((String) msg.obj);
          }
          break;

        case HANDLER_SHOW_SINGLE_DIALOG:
          CustomAlertDialog.OnDialogSingleClickLister singleClickLister =
              msg.obj != null ? (CustomAlertDialog.OnDialogSingleClickLister) msg.obj : null;

          // Each message builds a new dialog and keeps only the latest in alertDialog, which is
          // the one onDestroy dismisses.
          alertDialog = new CustomAlertDialog(mWeakReference.get(), msg.getData().getString(DIALOG_DATA),
              mWeakReference.get().getString(R.string.text_ok));
          alertDialog.setOnDialogSingleClickListener(singleClickLister);
          alertDialog.show();
          break;

        case HANDLER_SHOW_TOAST:

          if (toast == null) {
            toast = Toast.makeText(mWeakReference.get(), (String) msg.obj, Toast.LENGTH_SHORT);
          } else {
            toast.setText((String) msg.obj);
          }
          toast.show();
          break;

        default:
          break;
      }
    }
  }
}
