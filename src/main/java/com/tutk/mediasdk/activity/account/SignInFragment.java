/*
 * The sign-in form sends the account and password to SignInPresenter. It opens the sign-up and
 * forgot-password screens on top of itself, using the back stack. It also receives the credentials
 * from a completed reset through onActivityResult and logs in with them. At startup it reads its
 * arguments to show a forced-offline notice, an update prompt or a server message. mIsFirstIn
 * separates the first enter animation from later returns, and on each return both fields are
 * cleared.
 */
package com.tutk.mediasdk.activity.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.MainActivity;
import com.tutk.mediasdk.base.BaseFragment;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.dialog.CustomAlertDialog;
import com.tutk.mediasdk.utils.WindowUtils;

/**
 * 登录基础界面
 */
public class SignInFragment extends BaseFragment<SignInPresenter> implements Contract.ISignInFragmentView, View.OnClickListener {

    private EditText edit_email;
    private EditText edit_password;
    private ImageView image_see;
    private Button btn_login;
    private TextView tv_error;

    /**
     * Set true in onCreateView and cleared by the first enter animation.
     */
    private boolean mIsFirstIn;

    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing the account field also hides any error shown.
            if (edit_email.getText().length() == 0)
                tv_error.setVisibility(View.INVISIBLE);
            // Login is enabled only while both fields hold text.
            if (edit_email.getText().length() > 0 && edit_password.getText().length() > 0)
                btn_login.setEnabled(true);
            else
                btn_login.setEnabled(false);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @Override
    public void codeError(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_error.setVisibility(View.VISIBLE);
                tv_error.setText(message);
            }
        });
    }

    @Override
    public void toMainActivity() {
        // This activity finishes after starting MainActivity, so pressing back doesn't return to
        // the login screen.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void flushLoginText(String email, String password) {
        edit_email.setText(email);
        edit_password.setText(password);
    }

    @Override
    public void initActionBar() {
        layout_actionbar.setVisibility(View.GONE);
    }

    @Override
    public void initView() {
        autoScrollSrcView(R.id.tv_sign_up);

        edit_email = getView().findViewById(R.id.edit_email);
        edit_email.addTextChangedListener(mTextWatcher);
        edit_email.setFilters(new InputFilter[]{LoginActivity.NULL_FILTER});
        edit_password = getView().findViewById(R.id.edit_password);
        edit_password.addTextChangedListener(mTextWatcher);
        edit_password.setFilters(new InputFilter[]{LoginActivity.NULL_FILTER});
        btn_login = getView().findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        image_see = getView().findViewById(R.id.image_see);
        image_see.setOnClickListener(this);
        tv_error = getView().findViewById(R.id.tv_error);
        getView().findViewById(R.id.tv_sign_up).setOnClickListener(this);
        getView().findViewById(R.id.tv_forgot_password).setOnClickListener(this);

        // The arguments can be null when the activity was started without extras.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String email = bundle.getString("email", null);
            String password = bundle.getString("password", null);
            String serverString = bundle.getString("server_string", null);
            boolean imposeOffline = bundle.getBoolean("impose_offline", false);
            // The forced-offline notice takes precedence: when it is set, the server string and
            // the credentials are ignored.
            if (imposeOffline)
                showSingleDialog(getString(R.string.tips_impose_offline), null);
            else {
                if (serverString != null) {
                    // The server string is matched against the localized update text. Pressing OK
                    // on that dialog closes every activity through finishAll.
                    if (serverString.equals(getString(R.string.tips_update_version))) {
                        showSingleDialog(serverString, new CustomAlertDialog.OnDialogSingleClickLister() {
                            @Override
                            public void okClick(DialogInterface dialog) {
                                WindowUtils.getMediaSDKApplication().finishAll();
                            }
                        });
                    } else {
                        // Any other server string restores the passed credentials and shows the
                        // string as an error. When there is no server string, the passed
                        // credentials are not used at all.
                        edit_email.setText(email);
                        edit_password.setText(password);
                        tv_error.setText(serverString);
                        tv_error.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        FragmentManager fragmentManager;
        switch (view.getId()) {
            case R.id.btn_login:
                tv_error.setVisibility(View.INVISIBLE);
                String email = edit_email.getText().toString();
                String password = edit_password.getText().toString();
                // Manual login passes false as the third argument, while the automatic login after
                // a reset passes true.
                mPresenter.login(email, password, false);
                break;
            case R.id.image_see:
                if (edit_password.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    image_see.setBackgroundResource(R.drawable.btn_pw_no_see);
                } else {
                    edit_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    image_see.setBackgroundResource(R.drawable.btn_pw_see);
                }
                break;
            // The new screen is added over the sign-in fragment and sign-in is hidden rather than
            // replaced, so its view is kept. Because the transaction goes on the back stack, a pop
            // shows sign-in again.
            case R.id.tv_sign_up:
                tv_error.setVisibility(View.INVISIBLE);
                fragmentManager = getFragmentManager();
                Fragment fragmentSignUp = new SignUpFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.layout_frame, fragmentSignUp, LoginActivity.FRAGMENT_TAG_SIGN_UP);
                transaction.hide(fragmentManager.findFragmentByTag(LoginActivity.FRAGMENT_TAG_SIGN_IN));
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.tv_forgot_password:
                tv_error.setVisibility(View.INVISIBLE);
                // The current account text is passed on, so the reset form opens prefilled with
                // it.
                email = edit_email.getText().toString();
                Bundle bundle = new Bundle();
                bundle.putString("email", email);
                fragmentManager = getFragmentManager();
                Fragment forgotPasswordFragment = new ForgotPasswordFragment();
                forgotPasswordFragment.setArguments(bundle);
                transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.layout_frame, forgotPasswordFragment, LoginActivity.FRAGMENT_TAG_FORGOT_PASSWORD);
                transaction.hide(fragmentManager.findFragmentByTag(LoginActivity.FRAGMENT_TAG_SIGN_IN));
                transaction.addToBackStack(null);
                transaction.commit();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String email = bundle.getString("email", null);
                String password = bundle.getString("password", null);
                edit_email.setText(email);
                edit_password.setText(password);
                mPresenter.login(email, password, true);
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter) {
            // The first entry uses the base class animation. Every later entry clears both fields
            // before sliding in from the left.
            if (mIsFirstIn) {
                mIsFirstIn = false;
                return super.onCreateAnimation(transit, true, nextAnim);
            } else {
                edit_email.setText("");
                edit_password.setText("");
                return AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_left_in);
            }
        } else
            return AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_left_out);
    }


    @Override
    public int inflateView() {
        return R.layout.fragment_sign_in;
    }

    @Override
    public SignInPresenter initPresenter() {
        return new SignInPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resetting the flag here means a newly created view gets the base animation again.
        mIsFirstIn = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
