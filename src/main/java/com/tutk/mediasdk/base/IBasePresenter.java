/*
 * initData is called by BaseFragment right after binding the view.
 */
package com.tutk.mediasdk.base;

public interface IBasePresenter {

    void initData();

}
