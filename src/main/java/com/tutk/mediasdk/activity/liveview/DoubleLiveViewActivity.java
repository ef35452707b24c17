/*
 * Runs the landscape/portrait call screen for one or more connected users. It pairs a large
 * CameraDecodePreview with a RecyclerView of tiles: the own head item, one tile per connected
 * account from App.sConnectList, and invite slots. Buttons and tile taps go to
 * DoubleLiveViewPresenter, and the presenter calls back through the Contract view methods, which
 * post their work to the UI thread. Each orientation change rewires the ConstraintLayout
 * constraints and then rebuilds the adapter through initAdapter. InviteFragment sits hidden in
 * layout_frame_invite and is shown from an invite slot; its listener drives the adapter's invite
 * state, which initAdapter carries over across rebuilds.
 */
package com.tutk.mediasdk.activity.liveview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.tutk.libTUTKMedia.CameraDecodePreview;
import com.tutk.libTUTKMedia.inner.OnPreviewGestureListener;
import com.tutk.mediasdk.R;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseActivity;
import com.tutk.mediasdk.base.BaseRecyclerViewAdapter;
import com.tutk.mediasdk.base.BaseViewHolder;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.manager.CustomLayoutManager;
import com.tutk.mediasdk.custom.view.CustomTwinkleView;
import com.tutk.mediasdk.obj.ConnectInfo;
import com.tutk.mediasdk.utils.GoingNotificationUtils;
import com.tutk.mediasdk.utils.ImageUtils;
import com.tutk.mediasdk.utils.WindowUtils;

/**
 * Also shows an ongoing notification through GoingNotificationUtils; its title, text and timer
 * follow the call state set in initAdapter and setTotalTime.
 */
public class DoubleLiveViewActivity extends BaseActivity<DoubleLiveViewPresenter> implements Contract.ILandscapeLiveViewActivityView, View.OnClickListener {
    private GoingNotificationUtils mNotificationUtils;
    /**
     * Placeholder tag for the big preview while it is not bound to any account: set at startup and
     * again when a portrait multi-party call hides it.
     */
    public static final String TEMP_TAG = "temp";
    /**
     * Caps the tiles for connected users. The portrait grid always has MAX_CONNECT + 1 = 4 tiles
     * (head plus three slots), and landscape tiles are sized from a quarter of the shorter screen
     * side.
     */
    public static final int MAX_CONNECT = 3;
    /**
     * Starts false and is updated only in onConfigurationChanged. The adapter's layouts, item
     * count, view types and index mapping all read it.
     */
    private boolean mIsLandscape = false;
    private CameraDecodePreview decode_preview_big;
    private RecyclerView recycler_view;
    private View view_line01, view_line02;
    private ConstraintLayout layout_time_total;
    private TextView tv_time_total;
    private ConstraintLayout layout_tools;
    private AppCompatButton btn_listener, btn_speak, btn_change_config, btn_call_off;
    private TextView text_zoom;
    private View view_bg;
    private FrameLayout layout_frame_invite;
    private InviteFragment mInviteFragment;
    private InviteAdapter mAdapter;

    @Override
    public DoubleLiveViewPresenter initPresenter() {
        return new DoubleLiveViewPresenter();
    }

    @Override
    public int inflateView() {
        return R.layout.activity_live_view_landscape;
    }

    @Override
    public void initActionBar() {
        image_title.setVisibility(View.VISIBLE);
        image_title.setImageResource(R.drawable.ic_logo_home);
    }

    @Override
    public void initView() {
        text_zoom = findViewById(R.id.text_zoom);
        decode_preview_big = findViewById(R.id.decode_preview_big);
        // Pinch zoom is enabled here, and mOnPreviewGestureListener turns each scale change into
        // the text_zoom label.
        decode_preview_big.enableScale(true);
        decode_preview_big.setOnClickListener(this);
        decode_preview_big.setOnPreviewGestureListener(mOnPreviewGestureListener);
        decode_preview_big.setTag(TEMP_TAG);
        recycler_view = findViewById(R.id.recycler_view);
        // Below Lollipop the item animator is removed, so notifyItemChanged calls from
        // refreshItems redraw tiles without change animations.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            recycler_view.setItemAnimator(null);
        view_line01 = findViewById(R.id.view_line01);
        view_line02 = findViewById(R.id.view_line02);
        tv_time_total = findViewById(R.id.tv_time_total);
        layout_time_total = findViewById(R.id.layout_time_total);
        layout_tools = findViewById(R.id.layout_tools);
        btn_listener = findViewById(R.id.btn_listener);
        btn_listener.setOnClickListener(this);
        // Both audio buttons start selected. After that, each click sets their selected state from
        // the presenter's mIsListener / mIsSpeak flags, not by toggling the view.
        btn_listener.setSelected(true);
        btn_speak = findViewById(R.id.btn_speak);
        btn_speak.setOnClickListener(this);
        btn_speak.setSelected(true);
        btn_change_config = findViewById(R.id.btn_change_config);
        btn_change_config.setOnClickListener(this);
        btn_call_off = findViewById(R.id.btn_call_off);
        btn_call_off.setOnClickListener(this);
        view_bg = findViewById(R.id.view_bg);
        layout_frame_invite = findViewById(R.id.layout_frame_invite);
        FragmentManager mFragmentManager = getSupportFragmentManager();
        // Add the invite fragment only if none is attached yet; a recreated screen takes back the
        // one restored with it. It starts hidden and is shown on demand from an invite slot.
        mInviteFragment = (InviteFragment) mFragmentManager.findFragmentById(R.id.layout_frame_invite);
        if (mInviteFragment == null) {
            mInviteFragment = new InviteFragment();
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.replace(R.id.layout_frame_invite, mInviteFragment);
            ft.hide(mInviteFragment);
            ft.commit();
        }
        mInviteFragment.setOnInviteListener(mOnInviteListener);
    }

    @Override
    public void onClick(View v) {
        // Taps on the big preview only close the invite fragment; each audio button flips the
        // presenter state and then mirrors the new flag.
        switch (v.getId()) {
            case R.id.decode_preview_big:
                hideFragment();
                break;
            case R.id.btn_listener:
                if (mPresenter.mIsListener)
                    mPresenter.stopListener();
                else
                    mPresenter.startListener();
                btn_listener.setSelected(mPresenter.mIsListener);
                break;
            case R.id.btn_speak:
                if (mPresenter.mIsSpeak)
                    mPresenter.stopSpeak();
                else
                    mPresenter.startSpeak();
                btn_speak.setSelected(mPresenter.mIsSpeak);
                break;
            case R.id.btn_change_config:
                // Requests the opposite orientation. mIsLandscape is not changed here; it changes
                // only when onConfigurationChanged runs.
                if (mIsLandscape)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case R.id.btn_call_off:
                // finish is overridden below to call mPresenter.callOff first, so this button ends
                // the call before closing.
                finish();
                break;
        }
    }

    @Override
    public void initAdapter() {
        // Rebuilds the whole tile area for the current orientation and call type, and is called
        // again after every rotation and membership change. In landscape or a single call, the big
        // preview shows App.sConnectList entry 0, so that list must not be empty here.
        // mNotificationUtils is dereferenced without a null check, so it must be set before any
        // path reaches this method.
        mNotificationUtils.setNotificationText(getString(R.string.text_click_return));
        if (mIsLandscape || !mPresenter.mIsDoubleCall) {
            decode_preview_big.setVisibility(View.VISIBLE);
            decode_preview_big.setTag(App.sConnectList.get(0).mAccountID);
            mPresenter.mOnMediaListener.onVideoDecodePreviewInit(decode_preview_big);
        } else {
            decode_preview_big.setTag(TEMP_TAG);
            decode_preview_big.setVisibility(View.GONE);
        }
        // Single call: only the big preview is shown, the grid is made invisible, and no adapter
        // is built, so mAdapter may stay null.
        if (!mPresenter.mIsDoubleCall) {
            recycler_view.setVisibility(View.INVISIBLE);
            view_line01.setVisibility(View.GONE);
            view_line02.setVisibility(View.GONE);
            mNotificationUtils.setNotificationTitle(getString(R.string.text_monitoring));
            return;
        }
        int width = WindowUtils.getDefaultDisplayWidth(this);
        int height = WindowUtils.getDefaultDisplayHeight(this);
        // Tile side comes from the shorter screen side: a quarter of it in landscape and half in
        // portrait. For example, a 1920x1080 display gives 1080/4 = 270 px in landscape and 1080/2
        // = 540 px in portrait.
        int mSize = mIsLandscape ? (
                width < height ? width / (MAX_CONNECT + 1) : height / (MAX_CONNECT + 1)
        ) : (
                width < height ? width / 2 : height / 2
        );
        // Invite state is read from the old adapter before it is replaced, so a pending invite
        // keeps showing after a rotation or list change.
        String mInviteAccountID = mAdapter == null ? null : mAdapter.mInviteAccountId;
        boolean mIsInviting = mAdapter == null ? false : mAdapter.mIsInviting;
        // The layout manager gets 1 in landscape and 2 in portrait.
        CustomLayoutManager mLayoutManager = new CustomLayoutManager(mIsLandscape ? 1 : 2, RecyclerView.VERTICAL);
        mAdapter = new InviteAdapter(this);
        mAdapter.setInviteState(mInviteAccountID, mIsInviting);
        mAdapter.setItemWidth(mSize);
        mAdapter.setItemHeight(mSize);
        recycler_view.setVisibility(View.VISIBLE);
        recycler_view.setLayoutManager(mLayoutManager);
        recycler_view.setAdapter(mAdapter);
        mNotificationUtils.setNotificationTitle(getString(R.string.text_user_calling));
    }

    /**
     * Builds tiles from App.sConnectList directly rather than from a list of its own. Position 0
     * is always the own head item. In portrait, positions 1..size map to list indices 0..size-1;
     * in landscape, position p maps to list index p, because index 0 is in the big preview.
     */
    private class InviteAdapter extends BaseRecyclerViewAdapter<ConnectInfo> {
        /**
         * Invite state shown in the FOOT tile. setInviteState changes it, and refreshItems must
         * follow to redraw the tiles.
         */
        private boolean mIsInviting;
        private String mInviteAccountId;

        private void setInviteState(String mInviteAccountId, boolean isInviting) {
            this.mInviteAccountId = mInviteAccountId;
            this.mIsInviting = isInviting;
        }

        /**
         * Head, foot and item layouts are fixed at construction from mIsLandscape, so a rotation
         * needs a new adapter; initAdapter creates one.
         */
        private InviteAdapter(Context context) {
            super(context, mIsLandscape ? R.layout.item_live_view_head_landscape : R.layout.item_live_view_head_portrait,
                    mIsLandscape ? R.layout.item_live_view_foot_landscape : R.layout.item_live_view_foot_portrait,
                    mIsLandscape ? R.layout.item_live_view_item_landscape : R.layout.item_live_view_item_portrait,
                    null);
        }

        @Override
        public void onClick(int position) {
            super.onClick(position);
            // 2: invite slot, 1: own head item
            if (getItemViewType(position) == FOOT) {
                if (App.sSelfAccountID.equals(App.sInviteAccountID)) {
                    if (!mIsInviting) {
                        FragmentManager mFragmentManager = getSupportFragmentManager();
                        InviteFragment mInviteFragment = (InviteFragment) mFragmentManager.findFragmentById(R.id.layout_frame_invite);
                        FragmentTransaction ft = mFragmentManager.beginTransaction();
                        ft.show(mInviteFragment);
                        ft.commit();
                    }
                }
                return;
            }
            // Only landscape tiles for connected users react, by passing their adapter position to
            // mPresenter.changePosition. Portrait item taps stop after super.onClick.
            if (mIsLandscape) {
                if (getItemViewType(position) == HEADER)
                    return;
                mPresenter.changePosition(position);
            }
        }

        @Override
        public int getItemCount() {
            // Portrait always returns 4; slots with no user become FOOT tiles. In landscape, the
            // count is the connection count capped at MAX_CONNECT, plus one invite slot when
            // mPresenter.mIsCallTo is set and the cap is not reached.
            if (!mIsLandscape) {
                return MAX_CONNECT + 1;
            } else {
                // Example: 2 connections with mIsCallTo give 3 tiles (head, list index 1, invite
                // slot). With 3 or more connections there are exactly 3 tiles and no slot.
                int active = App.sConnectList.size();
                if (active >= MAX_CONNECT)
                    active = MAX_CONNECT;
                else {
                    if (mPresenter.mIsCallTo)
                        active++;
                }
                return active;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return HEADER;
            } else {
                if (mIsLandscape) {
                    // In landscape the invite slot is the single position just past the last
                    // connected user. That position equals the list size, because list index 0 has
                    // no tile.
                    if (mPresenter.mIsCallTo && position == App.sConnectList.size())
                        return FOOT;
                } else {
                    // Portrait example with 1 connection: position 1 is list index 0, and
                    // positions 2 and 3 are FOOT.
                    if (position > App.sConnectList.size())
                        return FOOT;
                }
                return ITEM;
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Every view is looked up with a null check, because landscape and portrait item
            // layouts need not contain the same ids.
            super.onBindViewHolder(holder, position);
            switch (getItemViewType(position)) {
                case HEADER: // own head item
                    ImageView image_photo_self = holder.getView(R.id.image_photo);
                    if (image_photo_self != null) {
                        ImageUtils.setImage(image_photo_self, App.sSelfImageURL, true);
                    }
                    TextView tv_nick_name_self = holder.getView(R.id.tv_nick_name);
                    if (tv_nick_name_self != null) {
                        tv_nick_name_self.setText(App.sSelfNickName);
                    }
                    ImageButton btn_switch_camera = holder.getView(R.id.btn_switch);
                    if (btn_switch_camera != null) {
                        btn_switch_camera.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPresenter.switchCamera();
                            }
                        });
                    }
                    break;
                case ITEM: // connected user
                    // Turns the adapter position into a list index using the orientation mapping
                    // described on the class.
                    position = (mIsLandscape ? position : position - 1);
                    ConnectInfo info = App.sConnectList.get(position);
                    TextView tv_nick_name = holder.getView(R.id.tv_nick_name);
                    if (tv_nick_name != null) {
                        tv_nick_name.setText(info.mNickName);
                    }
                    CameraDecodePreview preview = holder.getView(R.id.decode_preview);
                    if (preview != null) {
                        // The preview is tagged with the account ID; the big preview uses the same
                        // tagging, as does the placeholder TEMP_TAG.
                        preview.setTag(info.mAccountID);
                    }
                    ImageView image_photo = holder.getView(R.id.image_photo);
                    if (image_photo != null) {
                        ImageUtils.setImageByID(image_photo, info.mAccountID);
                    }
                    break;
                case FOOT: // invite slot
                    ImageView image_add = holder.getView(R.id.image_add);
                    CustomTwinkleView twinkle_view = holder.getView(R.id.twinkle_view);
                    if (twinkle_view != null) {
                        twinkle_view.setVisibility(mIsInviting ? View.VISIBLE : View.GONE);
                    }
                    TextView mNickName = holder.getView(R.id.tv_nick_name);
                    if (mNickName != null) {
                        ImageUtils.setNickNameByID(mNickName, mIsInviting ? mInviteAccountId : null);
                    }
                    ImageView mPhoto = holder.getView(R.id.image_photo);
                    if (mPhoto != null) {
                        ImageUtils.setImageByID(mPhoto, mInviteAccountId);
                    }
                    // Only the first portrait FOOT tile (position size + 1) shows invite progress.
                    // Later empty slots are plain add buttons, enabled only for the inviter while
                    // no invite is pending. Example with 1 connection: position 2 shows the invite
                    // state and position 3 is a plain add slot. Landscape has a single FOOT tile,
                    // so it always takes the else branch.
                    boolean isLastIndex = !mIsLandscape && position > (App.sConnectList.size() + 1) && App.sConnectList.size() < MAX_CONNECT;
                    boolean isSelfInvite = App.sSelfAccountID.equals(App.sInviteAccountID);
                    if (isLastIndex) {
                        if (mPhoto != null) {
                            mPhoto.setVisibility(View.GONE);
                        }
                        if (image_add != null) {
                            image_add.setVisibility(View.VISIBLE);
                            image_add.setEnabled(isSelfInvite && !mIsInviting);
                        }
                        if (mNickName != null) {
                            mNickName.setVisibility(View.GONE);
                        }
                        if (twinkle_view != null) {
                            twinkle_view.setVisibility(View.GONE);
                        }
                    } else {
                        // While inviting, the invitee's photo, name and twinkle animation are
                        // shown and the add icon is hidden. Otherwise the add icon is shown,
                        // enabled only for the inviter.
                        if (mPhoto != null) {
                            mPhoto.setVisibility(mIsInviting ? View.VISIBLE : View.GONE);
                        }
                        if (image_add != null) {
                            image_add.setVisibility(mIsInviting ? View.GONE : View.VISIBLE);
                            image_add.setEnabled(isSelfInvite);
                        }
                        if (mNickName != null) {
                            mNickName.setVisibility(mIsInviting ? View.VISIBLE : View.GONE);
                        }
                        if (twinkle_view != null) {
                            twinkle_view.setVisibility(mIsInviting ? View.VISIBLE : View.GONE);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public boolean isLandscape() {
        return mIsLandscape;
    }

    // **********************Fragment********************************

    private InvitePresenter.OnInviteListener mOnInviteListener = new InvitePresenter.OnInviteListener() {

        // Redraws only the tiles after the connected users, which is where FOOT slots can sit:
        // positions >= size in landscape and > size in portrait. Example, portrait with 1
        // connection: positions 2 and 3 are redrawn.
        private void refreshItems() {
            if (mAdapter != null) {
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    if (i > (mIsLandscape ? App.sConnectList.size() - 1 : App.sConnectList.size()))
                        mAdapter.notifyItemChanged(i);
                }
            }
        }

        @Override
        public void onStart(final String accountId) {
            // Nothing is done without an adapter, as in a single call. The adapter and fragment
            // changes are posted with runOnUiThread, since views may only be touched on the UI
            // thread.
            if (mAdapter != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the invite picker once an invite starts, then marks the slot as
                        // pending for that account.
                        hideFragment();
                        mAdapter.setInviteState(accountId, true);
                        refreshItems();
                    }
                });
            }
        }

        @Override
        public void onStop(boolean isInvite) {
            if (mAdapter != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the account and flag returns the slot to the add button on the
                        // next bind.
                        mAdapter.setInviteState(null, false);
                        refreshItems();
                    }
                });
            }
        }

        @Override
        public void closeFragment() {
            hideFragment();
        }
    };

    @Override
    public boolean hideFragment() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        if (mInviteFragment.isAdded() && !mInviteFragment.isHidden()) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.hide(mInviteFragment);
            ft.commit();
            return true;
        } else {
            return false;
        }
    }

    // **********************Fragment********************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The notification helper is created before super.onCreate, since initAdapter and onResume
        // use it without a null check.
        mNotificationUtils = new GoingNotificationUtils(this, DoubleLiveViewActivity.class);
        mNotificationUtils.onCreate();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Everything below rebuilds the screen for the new orientation: window flags, constraints,
        // button text, and finally the adapter.
        mIsLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        mInviteFragment.config(mIsLandscape);
        layout_actionbar.setVisibility(mIsLandscape ? View.GONE : View.VISIBLE);
        // Video is stopped before constraints change and before initAdapter rebinds the previews
        // for the new tiles.
        mPresenter.stopAllVideo();
        final int m1dp = WindowUtils.dp2Px(this, 1);
        if (mIsLandscape) {
            // Landscape runs fullscreen without the action bar; portrait returns to a translucent
            // status bar.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        view_line01.setVisibility(mIsLandscape ? View.GONE : View.VISIBLE);
        view_line02.setVisibility(mIsLandscape ? View.GONE : View.VISIBLE);
        // Constraint values: 0 is the parent, -1 clears the constraint
        view_bg.setVisibility(mIsLandscape ? View.VISIBLE : View.GONE);
        ConstraintLayout.LayoutParams params_layout_frame = (ConstraintLayout.LayoutParams) layout_frame_invite.getLayoutParams();
        params_layout_frame.leftToLeft = mIsLandscape ? -1 : 0;
        params_layout_frame.topToBottom = mIsLandscape ? -1 : recycler_view.getId();
        params_layout_frame.topToTop = mIsLandscape ? 0 : -1;
        // "W,1:2" computes the width from the height at a 1:2 width:height ratio, so in landscape
        // the invite panel is half as wide as it is tall, pinned to the parent top.
        params_layout_frame.dimensionRatio = mIsLandscape ? "W,1:2" : null;
        layout_frame_invite.setLayoutParams(params_layout_frame);
        ConstraintLayout.LayoutParams params_decode = (ConstraintLayout.LayoutParams) decode_preview_big.getLayoutParams();
        // In portrait the big preview is square ("H,1:1" takes the height from the width). In
        // landscape it drops the ratio and is stretched to the parent bottom.
        params_decode.dimensionRatio = mIsLandscape ? null : "H,1:1";
        params_decode.bottomToBottom = mIsLandscape ? 0 : -1;
        decode_preview_big.setLayoutParams(params_decode);
        ConstraintLayout.LayoutParams params_recycler = (ConstraintLayout.LayoutParams) recycler_view.getLayoutParams();
        params_recycler.leftToLeft = mIsLandscape ? -1 : 0;
        params_recycler.bottomToBottom = mIsLandscape ? 0 : -1;
        // "W,1:4" makes the landscape list a column a quarter as wide as it is tall. Portrait uses
        // a square grid.
        params_recycler.dimensionRatio = mIsLandscape ? "W,1:4" : "H,1:1";
        recycler_view.setLayoutParams(params_recycler);
        ConstraintLayout.LayoutParams params_layout_tool = (ConstraintLayout.LayoutParams) layout_tools.getLayoutParams();
        // Landscape toolbar width is 50 * 7 = 350 dp, and the toolbar sits to the left of the tile
        // column.
        params_layout_tool.width = mIsLandscape ? 50 * 7 * m1dp : 0;
        params_layout_tool.bottomMargin = mIsLandscape ? m1dp * 10 : 0;
        params_layout_tool.rightToLeft = mIsLandscape ? recycler_view.getId() : -1;
        params_layout_tool.rightToRight = mIsLandscape ? -1 : 0;
        params_layout_tool.topToBottom = mIsLandscape ? -1 : recycler_view.getId();
        layout_tools.setLayoutParams(params_layout_tool);
        ConstraintLayout.LayoutParams params_layout_listener = (ConstraintLayout.LayoutParams) btn_listener.getLayoutParams();
        params_layout_listener.rightToLeft = mIsLandscape ? btn_speak.getId() : btn_change_config.getId();
        params_layout_listener.topToBottom = mIsLandscape ? -1 : btn_speak.getId();
        params_layout_listener.topToTop = mIsLandscape ? 0 : -1;
        // Text size 0 in landscape leaves button labels with no visible size; portrait uses 14.
        btn_listener.setTextSize(mIsLandscape ? 0 : 14);
        btn_listener.setLayoutParams(params_layout_listener);
        ConstraintLayout.LayoutParams params_layout_speak = (ConstraintLayout.LayoutParams) btn_speak.getLayoutParams();
        params_layout_speak.leftToLeft = mIsLandscape ? -1 : 0;
        params_layout_speak.rightToRight = mIsLandscape ? -1 : 0;
        params_layout_speak.leftToRight = mIsLandscape ? btn_listener.getId() : -1;
        params_layout_speak.rightToLeft = mIsLandscape ? btn_change_config.getId() : -1;
        params_layout_speak.bottomToTop = mIsLandscape ? -1 : btn_listener.getId();
        params_layout_speak.bottomToBottom = mIsLandscape ? 0 : -1;
        params_layout_speak.topMargin = mIsLandscape ? 0 : m1dp * 80;
        btn_speak.setTextSize(mIsLandscape ? 0 : 14);
        btn_speak.setLayoutParams(params_layout_speak);
        ConstraintLayout.LayoutParams params_layout_change = (ConstraintLayout.LayoutParams) btn_change_config.getLayoutParams();
        params_layout_change.leftToRight = mIsLandscape ? btn_speak.getId() : btn_listener.getId();
        btn_change_config.setTextSize(mIsLandscape ? 0 : 14);
        btn_change_config.setLayoutParams(params_layout_change);
        btn_call_off.setTextSize(mIsLandscape ? 0 : 14);
        ConstraintLayout.LayoutParams params_layout_total_time = (ConstraintLayout.LayoutParams) layout_time_total.getLayoutParams();
        params_layout_total_time.topToBottom = mIsLandscape ? -1 : recycler_view.getId();
        params_layout_total_time.topToTop = mIsLandscape ? 0 : -1;
        params_layout_total_time.verticalBias = mIsLandscape ? 0.0f : 0.05f;
        params_layout_total_time.topMargin = mIsLandscape ? m1dp * 10 : 0;
        layout_time_total.setLayoutParams(params_layout_total_time);
        layout_tools.setBackgroundResource(mIsLandscape ? R.drawable.bg_color_live_view_tools_l : R.drawable.bg_color_live_view_tools_p);
        // Must run last, after mIsLandscape is set, so the new adapter picks the orientation's
        // layouts, counts and tile sizes.
        initAdapter();
    }

    @Override
    protected void onDestroy() {
        // The helper is nulled after its own teardown, so a later setTotalTime post running after
        // destroy would hit a null reference.
        mNotificationUtils.onDestroy();
        mNotificationUtils = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNotificationUtils.onResume();
    }

    @Override
    public void finish() {
        // callOff runs before the activity closes on every finish path, including the call-off
        // button and the default back handling.
        mPresenter.callOff();
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in this order: close the invite fragment, then leave landscape; only a
        // portrait back with no open fragment falls through to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (hideFragment())
                return true;
            if (mIsLandscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setTotalTime(final String time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The elapsed call time is shown both on screen and in the notification window.
                tv_time_total.setText(time);
                mNotificationUtils.setWindowText(time);
            }
        });
    }

    @Override
    public void setItemNickName(final int position, final String nickName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Position is an adapter position, so in portrait it is one more than the list
                // index. The holder and its tv_nick_name view are used without null checks.
                BaseViewHolder holder = mAdapter.getHolderView(recycler_view, position);
                TextView nick = holder.getView(R.id.tv_nick_name);
                nick.setText(nickName);
            }
        });
    }

    @Override
    public void notifyItemAdd(int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A membership change rebuilds the whole adapter. Video is stopped first so
                // previews are reinitialized against the updated App.sConnectList.
                mPresenter.stopAllVideo();
                initAdapter();
            }
        });
    }

    @Override
    public void notifyItemRemoved(int position, ConnectInfo info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same full rebuild as for an added user; initAdapter recomputes the item count
                // and mapping from the updated list.
                mPresenter.stopAllVideo();
                initAdapter();
            }
        });
    }

    @Override
    public void showCenterToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(DoubleLiveViewActivity.this, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Gesture callbacks from the big preview. Flings do nothing; scale changes update the zoom
     * label.
     */
    private OnPreviewGestureListener mOnPreviewGestureListener = new OnPreviewGestureListener() {

        @Override
        public void onFling(float velocityX, float velocityY) {
        }

        @Override
        public void onScale(float scale) {
            if (text_zoom != null) {
                // The scale is rounded for display; for example, 1.6 shows as "2x" and 1.4 as
                // "1x".
                text_zoom.setText(Math.round(scale) + "x");
                if (text_zoom.getVisibility() != View.VISIBLE)
                    text_zoom.setVisibility(View.VISIBLE);
                // Each scale event restarts the 800 ms timer, so the label hides 800 ms after the
                // last zoom change.
                text_zoom.removeCallbacks(mHideZoomRunnable);
                text_zoom.postDelayed(mHideZoomRunnable, 800);
            }
        }
    };

    private Runnable mHideZoomRunnable = new Runnable() {
        @Override
        public void run() {
            // Plays the out animation and sets the label to GONE in the same step, and the next
            // scale event makes it visible again.
            Animation animation = AnimationUtils.loadAnimation(DoubleLiveViewActivity.this, R.anim.window_out_anim);
            text_zoom.startAnimation(animation);
            text_zoom.setVisibility(View.GONE);
        }
    };

}
