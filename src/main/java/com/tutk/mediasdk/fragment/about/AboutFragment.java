/*
 * Shows the About tab title in the inherited action bar and writes the app, IOTC and AV version
 * strings into three text views through the view-contract setters. Its presenter is the
 * AboutPresenter built in initPresenter.
 */
package com.tutk.mediasdk.fragment.about;

import android.view.View;
import android.widget.TextView;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.base.BaseFragment;
import com.tutk.mediasdk.base.Contract;

/**
 * About tab; shows the app, IOTC and AVAPI versions.
 */
public class AboutFragment extends BaseFragment<AboutPresenter>
        implements Contract.IAboutFragmentView {

    private TextView tv_version_app;

    @Override
    public void initActionBar() {
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.text_about);
    }

    @Override
    public void initView() {
        // Only the app version view is cached, so setAppVersion needs initView to have run first;
        // the IOTC and AV setters look up their views on every call.
        tv_version_app = getView().findViewById(R.id.tv_version_app);
    }

    @Override
    public void setAppVersion(String version) {
        tv_version_app.setText(getString(R.string.text_version) + " " + version);
    }

    @Override
    public void setIOTCVersion(String version) {
        ((TextView) getView().findViewById(R.id.tv_version_iotc)).setText("IOTC " + version);
    }

    @Override
    public void setAVAPIVersion(String version) {
        ((TextView) getView().findViewById(R.id.tv_version_av)).setText("AV " + version);
    }

    @Override
    public AboutPresenter initPresenter() {
        return new AboutPresenter();
    }

    @Override
    public int inflateView() {
        return R.layout.fragment_about;
    }
}
