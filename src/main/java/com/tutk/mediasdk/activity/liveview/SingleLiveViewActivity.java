/*
 * Shows a running live-view session: a horizontal strip of the current connections from
 * App.sConnectList, where tapping an entry passes its position to the presenter's
 * rejectByPosition, plus an ongoing notification showing elapsed time. The presenter drives the
 * strip through notifyItemAdd and notifyItemRemoved and the clock through setTotalTime, all three
 * of which post their work to the UI thread. Finishing the activity always calls the presenter's
 * callOff first, and the notification helper follows the activity's create, resume and destroy
 * calls.
 */
package com.tutk.mediasdk.activity.liveview;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseActivity;
import com.tutk.mediasdk.base.BaseRecyclerViewAdapter;
import com.tutk.mediasdk.base.BaseViewHolder;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.manager.CustomLayoutManager;
import com.tutk.mediasdk.custom.view.CustomCircleView;
import com.tutk.mediasdk.obj.ConnectInfo;
import com.tutk.mediasdk.obj.FriendInfo;
import com.tutk.mediasdk.utils.GoingNotificationUtils;
import com.tutk.mediasdk.utils.WindowUtils;

public class SingleLiveViewActivity extends BaseActivity<SingleLiveViewPresenter> implements Contract.ISingleLiveViewActivityView {
    private RecyclerView recycler_view;
    private GoingNotificationUtils mNotificationUtils;

    /**
     * Binds directly to the shared connection list, so App.sConnectList has to be changed before
     * the matching add or remove notification arrives.
     */
    private BaseRecyclerViewAdapter<ConnectInfo> mAdapter = new BaseRecyclerViewAdapter<ConnectInfo>(SingleLiveViewActivity.this, R.layout.item_live_view_portrait, App.sConnectList) {
        @Override
        public void onClick(int position) {
            super.onClick(position);
            mPresenter.rejectByPosition(position);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            ConnectInfo connectInfo = App.sConnectList.get(position);
            CustomCircleView view = holder.getView(R.id.btn_photo);
            FriendInfo friendInfo = null;
            // Linear search for the friend whose UID matches the connection's device UID;
            // friendInfo is reset to null after each miss, so it stays null when nothing matches
            // and the default photo is shown.
            for (int i = 0; i < App.sFriendList.size(); i++) {
                friendInfo = App.sFriendList.get(i);
                if (friendInfo.mUID.equalsIgnoreCase(connectInfo.mDeviceUID)) {
                    break;
                }

                friendInfo = null;
            }

            if (friendInfo != null) {
                WindowUtils.setImage(SingleLiveViewActivity.this, friendInfo.mImageUrl, view, null);
            } else {
                view.setImageResource(R.drawable.ic_photo);
            }
            TextView tv_nick_name = holder.getView(R.id.tv_nick_name);
            // The nickname comes from the connection entry, not from the friend record.
            tv_nick_name.setText(connectInfo.mNickName);
        }
    };

    @Override
    public int inflateView() {
        return R.layout.activity_live_view_portrait;
    }

    @Override
    public void finish() {
        mPresenter.callOff();
        // callOff runs before the base finish.
        super.finish();
    }

    @Override
    public void initActionBar() {
        image_title.setVisibility(View.VISIBLE);
        image_title.setBackgroundResource(R.drawable.ic_logo_home);
    }

    @Override
    public void initView() {
        // Each entry gets a quarter of the screen width, e.g. 1080 px gives 270 px, so four fit
        // across.
        mAdapter.setItemWidth((WindowUtils.getDefaultDisplayWidth(this) / 4));

        recycler_view = findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new CustomLayoutManager(1, RecyclerView.HORIZONTAL));
        recycler_view.setAdapter(mAdapter);
    }

    @Override
    public void notifyItemAdd(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyItemInserted(position);
                // Rebinds from the changed position onward so the later rows refresh the positions
                // their click handlers use.
                mAdapter.notifyItemRangeChanged(position, App.sConnectList.size());
            }
        });
    }

    @Override
    public void notifyItemRemoved(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyItemRemoved(position);
                mAdapter.notifyItemRangeChanged(position, App.sConnectList.size());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep-screen-on is set before the base onCreate runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // The notification is built for this activity class; its title and text are set before the
        // helper's onCreate is called.
        mNotificationUtils = new GoingNotificationUtils(this, SingleLiveViewActivity.class);
        mNotificationUtils.setNotificationTitle(getString(R.string.text_monitoring));
        mNotificationUtils.setNotificationText(getString(R.string.text_click_return));

        mNotificationUtils.onCreate();
    }

    @Override
    protected void onDestroy() {
        mNotificationUtils.onDestroy();
        mNotificationUtils = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNotificationUtils.onResume();
    }

    @Override
    public void setTotalTime(final String time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNotificationUtils.setWindowText(time);
            }
        });
    }

    @Override
    public SingleLiveViewPresenter initPresenter() {
        return new SingleLiveViewPresenter();
    }
}
