/*
 * Hosts the account screens in R.id.layout_frame and adds SignInFragment when the activity is
 * first created. It also holds the fragment tags and the space filter that the fragments share.
 */
package com.tutk.mediasdk.activity.account;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tutk.mediasdk.R;

/**
 * 登录行为壳
 */
public class LoginActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * The fragments use these tags with findFragmentByTag to find each other.
     */
    public static final String FRAGMENT_TAG_SIGN_IN = "SignInFragment";
    public static final String FRAGMENT_TAG_SIGN_UP = "SignUpFragment";
    public static final String FRAGMENT_TAG_FORGOT_PASSWORD = "ForgotPasswordFragment";

    // Drops a typed single space
    public static final InputFilter NULL_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence s, int start, int end, Spanned dest, int dstart, int dend) {
            // Only an insertion that is exactly one space is dropped. Longer text that contains
            // spaces passes through. Returning null keeps the input as typed.
            if (" ".equals(s)) {
                return "";
            }
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_login);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.layout_frame);

        Bundle bundle = getIntent().getExtras();

        // After recreation the fragment manager restores the existing fragment, so a
        // SignInFragment is added only when the frame is empty, which avoids a duplicate.
        if (fragment == null) {
            fragment = new SignInFragment();
            // The activity's intent extras become the fragment's arguments. They can be null when
            // the intent had no extras.
            fragment.setArguments(bundle);
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.layout_frame, fragment, FRAGMENT_TAG_SIGN_IN);
            transaction.commit();
        }

    }

}
