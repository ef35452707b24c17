/*
 * Album tab presenter with an empty initData, so it loads no data for the view.
 */
package com.tutk.mediasdk.fragment.album;

import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;

public class AlbumPresenter extends BasePresenter<Contract.IAlbumFragmentView>
        implements Contract.IAlbumFragmentPresenter {
    @Override
    public void initData() {
    }
}
