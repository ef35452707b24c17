/*
 * Splash screen with its action bar hidden; SplashPresenter decides where to go next and calls
 * toLoginActivity or toMainActivity, each of which starts the target screen and finishes this one
 * so Back does not return to the splash.
 */
package com.tutk.mediasdk.activity.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.MainActivity;
import com.tutk.mediasdk.activity.account.LoginActivity;
import com.tutk.mediasdk.base.BaseActivity;
import com.tutk.mediasdk.base.Contract;

public class SplashActivity extends BaseActivity<SplashPresenter>  implements Contract.ISplashActivityView {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clearing the window background before super.onCreate leaves only the layout to paint the
        // screen.
        getWindow().setBackgroundDrawable(null);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void toLoginActivity(String email, String password, String serverString) {
        Intent intent = new Intent(this, LoginActivity.class);
        Bundle bundle = new Bundle();
        // The extra keys "email", "password" and "server_string" must match what LoginActivity
        // reads; any of them may be null.
        bundle.putString("email", email);
        bundle.putString("password", password);
        bundle.putString("server_string", serverString);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    @Override
    public void toMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public SplashPresenter initPresenter() {
        return new SplashPresenter();
    }

    @Override
    public int inflateView() {
        return R.layout.activity_splash;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initActionBar() {
        layout_actionbar.setVisibility(View.GONE);
    }
}
