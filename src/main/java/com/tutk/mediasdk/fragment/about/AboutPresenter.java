/*
 * Reads the app version from the package manager and the two library versions from the P2P
 * instance, and passes each one to the view.
 */
package com.tutk.mediasdk.fragment.about;

import android.content.pm.PackageManager;

import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.p2p.TUTKP2P;

/**
 * Hands the app, IOTC and AVAPI versions to the About view.
 */
public class AboutPresenter extends BasePresenter<Contract.IAboutFragmentView> implements Contract.IAboutFragmentPresenter {

    @Override
    public void initData() {
        try {
            // If the package is not found, the app version is left unset, but the two library
            // versions below are still sent.
            getView().setAppVersion(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        getView().setIOTCVersion(TUTKP2P.TK_getInstance().TK_getIOTCAPIsVersion());
        getView().setAVAPIVersion(TUTKP2P.TK_getInstance().TK_getAVAPIsVersion());
    }
}
