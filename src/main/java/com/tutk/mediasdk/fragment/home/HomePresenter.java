/*
 * Presenter for the home screen whose initData is empty, so it loads nothing itself.
 */
package com.tutk.mediasdk.fragment.home;

import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;

public class HomePresenter extends BasePresenter<Contract.IHomeFragmentView> implements Contract.IHomeFragmentPresenter {


    @Override
    public void initData() {

    }
}
