/*
 * A dial pad screen. Digits from the custom dialing view are appended to a number label, the clear
 * button deletes the last character, and the add button opens contact creation with the current
 * text. The call action passes the text to CallPresenter.callTo. When the outgoing call screen
 * comes back with RESULT_OK under App.INTENT_REQUEST_CALL_TO, this screen finishes as well.
 */
package com.tutk.mediasdk.activity.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.friend.CreateContactsActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseActivity;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.view.CustomDialingView;

public class CallActivity extends BaseActivity<CallPresenter> implements Contract.ICallActivityView, CustomDialingView.OnDialingClickListener, View.OnClickListener {

    /**
     * Holds the only copy of the dialed number; every handler reads the current text back from
     * this label.
     */
    private TextView tv_number;

    @Override
    public void initActionBar() {

        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(getString(R.string.text_call_title));

    }

    @Override
    public void initView() {

        CustomDialingView dialingView = findViewById(R.id.custom_dialing_view);
        dialingView.setOnDialingClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
        findViewById(R.id.btn_clear).setOnClickListener(this);
        // Must be assigned here, before any digit or button callback, because each handler
        // dereferences tv_number.
        tv_number = findViewById(R.id.tv_number);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //returning from the outgoing call screen
        if (requestCode == App.INTENT_REQUEST_CALL_TO && resultCode == Activity.RESULT_OK) {
            finish();
        }

    }

    @Override
    public void onCall() {

        // No validation is done here. The length and self-call checks happen in
        // CallPresenter.callTo.
        String accountId = tv_number.getText().toString();

        mPresenter.callTo(accountId);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_add:

                // The current text, even if empty, goes to CreateContactsActivity under the
                // "account_id" key.
                String accountId = tv_number.getText().toString();

                Intent intent = new Intent(this, CreateContactsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("account_id", accountId);
                intent.putExtras(bundle);
                startActivity(intent);

                break;
            case R.id.btn_clear:

                String numberText = tv_number.getText().toString();
                // Guards the empty case, where substring(0, -1) would throw
                // StringIndexOutOfBoundsException.
                if (numberText.length() == 0)
                    return;

                // Drops the last character, for example "12345" becomes "1234".
                String result = numberText.substring(0, numberText.length() - 1);
                tv_number.setText(result);

                break;

        }

    }

    @Override
    public void onNumberCallback(int number) {

        String resultText = tv_number.getText().toString();
        // The int is appended as decimal text, for example "12" + 3 gives "123". No length cap
        // applies here, so overlong numbers are rejected only later by callTo.
        String text = resultText + number;
        tv_number.setText(text);

    }

    @Override
    public int inflateView() {
        return R.layout.activity_call_user;
    }

    @Override
    public CallPresenter initPresenter() {
        return new CallPresenter();
    }

}
