/*
 * Drives the home screen for the signed-in user: it fills in the nickname, account ID and photo
 * from static fields on App, asks for audio, camera and storage permissions, and turns taps into
 * activity launches. The single and double call buttons open the same CallActivity and differ only
 * in the is_double_call extra. Settings opens for a result. A RESULT_OK reply sends the user to
 * LoginActivity and finishes the host activity. Any other reply re-reads the nickname and photo
 * from App so that edits made in settings appear.
 */
package com.tutk.mediasdk.fragment.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.account.LoginActivity;
import com.tutk.mediasdk.activity.call.CallActivity;
import com.tutk.mediasdk.activity.setting.AccountSettingActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseFragment;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.view.CustomCircleView;
import com.tutk.mediasdk.utils.StringUtils;
import com.tutk.mediasdk.utils.WindowUtils;

public class HomeFragment extends BaseFragment<HomePresenter> implements Contract.IHomeFragmentView, View.OnClickListener {


    /**
     * Kept as fields rather than locals because onActivityResult refreshes them after settings
     * returns.
     */
    private TextView tv_nick_name;
    private CustomCircleView image_photo;

    @Override
    public int inflateView() {
        return R.layout.fragment_home;
    }

    @Override
    public void initActionBar() {
        // Hides the shared action bar that the base class provides.
        layout_actionbar.setVisibility(View.GONE);
    }

    @Override
    public HomePresenter initPresenter() {
        return new HomePresenter();
    }

    @Override
    public void initView() {
        // getView() must already be inflated here, so initView has to run after the layout from
        // inflateView exists.
        getView().findViewById(R.id.btn_single_call).setOnClickListener(this);
        getView().findViewById(R.id.btn_double_call).setOnClickListener(this);
        getView().findViewById(R.id.tv_setting).setOnClickListener(this);
        getView().findViewById(R.id.tv_album).setOnClickListener(this);

        tv_nick_name = getView().findViewById(R.id.tv_nick_name);
        tv_nick_name.setText(App.sSelfNickName);

        TextView tv_account_id = getView().findViewById(R.id.tv_account_id);
        // With a null or empty account ID the label keeps its layout text instead of showing a
        // bare prefix.
        if (!StringUtils.isNullString(App.sSelfAccountID)) {
            tv_account_id.setText(getString(R.string.text_id) + " " + App.sSelfAccountID);
        }

        image_photo = getView().findViewById(R.id.image_photo);
        WindowUtils.setImage(getContext(), App.sSelfImageURL, image_photo, null);

        // All three permissions go in one checkPermission call, made each time the view is set up.
        checkPermission(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings request is acted on; results for calls and the album pass through
        // untouched.
        if (requestCode == App.INTENT_REQUEST_SETTING) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK from settings the user restarts at login, and the current activity
                // finishes so it leaves the back stack.
                startActivity(new Intent(getContext(), LoginActivity.class));
                getActivity().finish();
            } else {
                // Any other result, including a cancel, reloads both values from App because
                // settings may have changed the nickname or photo.
                tv_nick_name.setText(App.sSelfNickName);
                WindowUtils.setImage(getContext(), App.sSelfImageURL, image_photo, null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_single_call:
                // Uses the same target as the double call button; the false flag is the only
                // difference.
                Intent intent = new Intent(getActivity(), CallActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_double_call", false);
                intent.putExtras(bundle);
                startActivityForResult(intent, App.INTENT_REQUEST_CALL_TO);
                break;
            case R.id.btn_double_call:
                Intent intent_double_call = new Intent(getActivity(), CallActivity.class);
                Bundle bundle_double_call = new Bundle();
                bundle_double_call.putBoolean("is_double_call", true);
                intent_double_call.putExtras(bundle_double_call);
                startActivityForResult(intent_double_call, App.INTENT_REQUEST_CALL_TO);
                break;
            case R.id.tv_setting:
                Intent intent_setting = new Intent(getActivity(), AccountSettingActivity.class);
                Bundle bundle_setting = new Bundle();
                // Settings receives the current ID and nickname, read from App at tap time.
                bundle_setting.putString("account_id", App.sSelfAccountID);
                bundle_setting.putString("nick_name", App.sSelfNickName);
                intent_setting.putExtras(bundle_setting);
                startActivityForResult(intent_setting, App.INTENT_REQUEST_SETTING);
                break;
            case R.id.tv_album:
                // Opens whichever app the system offers for the gallery category, with NEW_TASK so
                // it starts in its own task.
                Intent intent_album = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
                intent_album.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent_album, App.INTENT_REQUEST_ALBUM);
                break;
        }
    }
}
