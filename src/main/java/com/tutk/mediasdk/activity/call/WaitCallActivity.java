/*
 * The ringing screen, used for both outgoing and incoming calls. WaitCallPresenter picks the role
 * from the launch extras and updates this view through setImage, showNickName and
 * showCallOnButton. The cancel button and the Back key end the call through callOff, while the
 * answer button calls answer. A GoingNotificationUtils instance lives from onCreate to onDestroy
 * and is told about each resume.
 */
package com.tutk.mediasdk.activity.call;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.base.BaseActivity;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.view.CustomCircleView;
import com.tutk.mediasdk.utils.GoingNotificationUtils;
import com.tutk.mediasdk.utils.WindowUtils;

public class WaitCallActivity extends BaseActivity<WaitCallPresenter> implements Contract.IWaitCallActivityView, View.OnClickListener {

    private ImageButton btn_cancel;
    /**
     * Made visible only by showCallOnButton, which the presenter calls just for incoming calls.
     */
    private ImageButton btn_ok;

    private CustomCircleView image_photo;
    private TextView tv_wait;
    private TextView tv_nick_name;

    /**
     * Created in onCreate and set to null in onDestroy, so onResume depends on onCreate having run
     * first.
     */
    private GoingNotificationUtils mNotificationUtils;

    @Override
    public void initActionBar() {

        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.text_wait_title);

    }

    @Override
    public void initView() {

        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        image_photo = findViewById(R.id.image_photo);
        tv_wait = findViewById(R.id.tv_wait);
        tv_nick_name = findViewById(R.id.tv_nick_name);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_cancel:
                // callOff records history and sends the end or reject message before the screen
                // closes.
                mPresenter.callOff();
                finish();
                break;
            case R.id.btn_ok:
                // Does not finish here, because answer() starts the live view and finishes this
                // activity itself.
                mPresenter.answer();
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 解除鎖屏、點亮並保持螢幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The window flags above are added before the base class setup runs.
        super.onCreate(savedInstanceState);

        mNotificationUtils = new GoingNotificationUtils(this, WaitCallActivity.class);
        String title = getString(R.string.text_user_wait_answer);
        mNotificationUtils.setNotificationTitle(title);
        mNotificationUtils.setWindowText(title);
        // Reads tv_nick_name right after super.onCreate. This requires initView to have run inside
        // it, or the view would be null. The notification text is whatever the label holds at this
        // moment.
        mNotificationUtils.setNotificationText(tv_nick_name.getText().toString());
        mNotificationUtils.onCreate();

    }

    @Override
    protected void onDestroy() {

        // Pairs with onCreate; afterwards the field is cleared.
        mNotificationUtils.onDestroy();
        mNotificationUtils = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            // callOff runs first, and then the super call keeps the normal Back handling, so the
            // screen still closes.
            mPresenter.callOff();

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mNotificationUtils.onResume();

    }

    @Override
    public void setImage(String url) {

        // The last argument is passed as null.
        WindowUtils.setImage(this, url, image_photo, null);

    }

    @Override
    public void showCallOnButton() {

        btn_ok.setVisibility(View.VISIBLE);
        // Switches the waiting text along with showing the answer button, so the same layout
        // serves the incoming case.
        tv_wait.setText(R.string.text_user_wait_by);

    }

    @Override
    public void showNickName(String nickName) {
        tv_nick_name.setText(nickName);
    }

    @Override
    public int inflateView() {
        return R.layout.activity_call_wait;
    }

    @Override
    public WaitCallPresenter initPresenter() {
        return new WaitCallPresenter();
    }

}
