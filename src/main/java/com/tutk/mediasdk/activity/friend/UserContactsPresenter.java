/*
 * Has no work of its own: initData is empty because the activity reads everything from
 * App.sFriendList.
 */
package com.tutk.mediasdk.activity.friend;

import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;

public class UserContactsPresenter extends BasePresenter<Contract.IUserContactsActivityView> implements Contract.IUserContactsActivityPresenter {
    @Override
    public void initData() {

    }
}
