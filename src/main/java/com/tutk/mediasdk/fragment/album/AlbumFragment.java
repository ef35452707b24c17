/*
 * Album tab that opens the device's gallery app and, when that activity returns, moves the main
 * pager back to the home tab. The title is set in initView because initActionBar is left empty.
 * openSnapshotPath belongs to the view contract, so it can be called through that interface.
 */
package com.tutk.mediasdk.fragment.album;

import android.content.Intent;
import android.view.View;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.MainActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseFragment;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.fragment.FragmentFactory;

public class AlbumFragment extends BaseFragment<AlbumPresenter> implements Contract.IAlbumFragmentView {

    @Override
    public void initActionBar() {

    }

    @Override
    public void initView() {
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(getString(R.string.text_album));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Any result code counts here, and the cast requires the host activity to be
            // MainActivity.
            case App.INTENT_REQUEST_ALBUM:
                ((MainActivity)getActivity()).view_pager.setCurrentItem(FragmentFactory.HOME);
                break;
            default:
                break;
        }
    }

    @Override
    public void openSnapshotPath() {
        // makeMainSelectorActivity builds a launcher intent for whichever app handles the gallery
        // category, not for one fixed package.
        Intent albumIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
        startActivityForResult(albumIntent, App.INTENT_REQUEST_ALBUM);
    }

    @Override
    public AlbumPresenter initPresenter() {
        return new AlbumPresenter();
    }

    @Override
    public int inflateView() {
        return R.layout.fragment_album;
    }
}
