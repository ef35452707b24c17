/*
 * Collects an email or phone number, a password and a verification code, and hands them to
 * SignUpPresenter. Each edit re-checks which buttons are enabled. Tapping get-code locks the
 * address field and asks the presenter to send a code; the presenter then drives the button's
 * countdown through flushTime and ends it with null. Sign-up results come back as codeError, or as
 * toSignIn, which returns to the sign-in fragment with the new credentials. The presenter
 * callbacks post their work through runOnUiThread.
 */
package com.tutk.mediasdk.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseFragment;
import com.tutk.mediasdk.base.Contract;

/**
 * 注册界面
 */
public class SignUpFragment extends BaseFragment<SignUpPresenter> implements Contract.ISignUpFragmentView, View.OnClickListener {

    private EditText edit_email;
    private EditText edit_password;
    private EditText edit_code;
    private ImageView image_see;
    private Button btn_get_code;
    private Button btn_sign_up;
    private TextView tv_error;

    /**
     * One watcher is shared by all three fields, so any edit re-checks both buttons against the
     * current contents of every field.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For example, while the countdown shows "58", the get-code label differs from
            // text_get_code, so typing leaves the button disabled. Once flushTime(null) restores
            // the label, a valid address enables it again.
            String email = edit_email.getText().toString();
            String password = edit_password.getText().toString();
            String code = edit_code.getText().toString();
            // Only touch the button state while no countdown is shown on it
            if (btn_get_code.getText().toString().equals(getString(R.string.text_get_code)))
                btn_get_code.setEnabled(App.TEL_PATTERN.matcher(email).matches() || App.EMAIL_PATTERN.matcher(email).matches());
            // Sign-up is enabled only when all three fields are non-empty.
            btn_sign_up.setEnabled(email.length() > 0 && password.length() > 0 && code.length() > 0);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @Override
    public void flushTime(final String time) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null ends the countdown and restores what the get-code tap changed: the button
                // label, its enabled state and the address field.
                if (time == null) {
                    btn_get_code.setText(R.string.text_get_code);
                    btn_get_code.setEnabled(true);
                    edit_email.setEnabled(true);
                } else {
                    // Any other value is shown as the button label, and the button stays disabled.
                    btn_get_code.setText(time);
                }
            }
        });
    }

    @Override
    public void codeError(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message stays visible until the next sign-up tap sets it INVISIBLE.
                tv_error.setText(message);
                tv_error.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns to the sign-in fragment and hands it the new account with RESULT_OK, so it fills the
     * fields and logs in.
     */
    @Override
    public void toSignIn(String email, String password) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        bundle.putString("password", password);
        intent.putExtras(bundle);
        // Pops the back stack first, then finds the sign-in fragment by its tag and makes it the
        // target. The same target request code is reused for the delivered result.
        getFragmentManager().popBackStack();
        setTargetFragment(getFragmentManager().findFragmentByTag(LoginActivity.FRAGMENT_TAG_SIGN_IN), getTargetRequestCode());
        // Delivers the result by calling the target's onActivityResult directly, not through an
        // activity.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }


    @Override
    public void initActionBar() {
        // Hides the shared action bar; this layout has its own back image.
        layout_actionbar.setVisibility(View.GONE);
    }

    @Override
    public void initView() {
        autoScrollSrcView(R.id.btn_sign_up);
        getView().findViewById(R.id.image_back).setOnClickListener(this);

        edit_email = getView().findViewById(R.id.edit_email);
        edit_email.addTextChangedListener(mTextWatcher);
        edit_email.setFilters(new InputFilter[]{LoginActivity.NULL_FILTER});
        edit_password = getView().findViewById(R.id.edit_password);
        edit_password.addTextChangedListener(mTextWatcher);
        // Passwords are limited to 20 characters, and codes (below) to 6.
        edit_password.setFilters(new InputFilter[]{LoginActivity.NULL_FILTER, new InputFilter.LengthFilter(20)});
        edit_code = getView().findViewById(R.id.edit_code);
        edit_code.addTextChangedListener(mTextWatcher);
        edit_code.setFilters(new InputFilter[]{LoginActivity.NULL_FILTER, new InputFilter.LengthFilter(6)});
        image_see = getView().findViewById(R.id.image_see);
        image_see.setOnClickListener(this);
        btn_get_code = getView().findViewById(R.id.btn_get_code);
        btn_get_code.setOnClickListener(this);
        btn_sign_up = getView().findViewById(R.id.btn_sign_up);
        btn_sign_up.setOnClickListener(this);
        tv_error = getView().findViewById(R.id.tv_error);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.image_see:
                // Only the exact visible-password type set by the else branch counts as visible,
                // so the first tap on any other input type reveals the password.
                if (edit_password.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    // TYPE_CLASS_TEXT is combined with the password variation so the field masks
                    // its text.
                    edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    image_see.setBackgroundResource(R.drawable.btn_pw_no_see);
                } else {
                    edit_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    image_see.setBackgroundResource(R.drawable.btn_pw_see);
                }
                break;
            case R.id.btn_get_code:
                // Both stay locked until flushTime(null), so the address the code was sent to
                // cannot be edited meanwhile.
                btn_get_code.setEnabled(false);
                edit_email.setEnabled(false);
                String email = edit_email.getText().toString();
                mPresenter.sendSms(email);
                break;
            case R.id.btn_sign_up:
                // Hides any earlier error before the new request.
                tv_error.setVisibility(View.INVISIBLE);
                String password = edit_password.getText().toString();
                email = edit_email.getText().toString();
                String code = edit_code.getText().toString();
                mPresenter.signUp(email, code, password);
                break;
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The fragment enters from the right and leaves to the right.
        if (enter)
            return AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_right_in);
        else
            return AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_right_out);
    }


    /**
     * Supplies the layout and presenter to BaseFragment.
     */
    @Override
    public int inflateView() {
        return R.layout.fragment_sign_up;
    }

    @Override
    public SignUpPresenter initPresenter() {
        return new SignUpPresenter();
    }

}
