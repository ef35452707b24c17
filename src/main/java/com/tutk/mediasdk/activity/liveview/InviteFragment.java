/*
 * Presents the invite panel: a keypad for typing an account ID and a list of friends, either of
 * which hands an ID to InvitePresenter.checkAccountID. Which layout is inflated and which views
 * get bound depend on mIsLandscape; config swaps the body layout at runtime and reruns initView to
 * rebind everything. Portrait switches between keypad and list with two tab buttons, while
 * landscape toggles them through resetView from the image_next arrow. The owner must call
 * setOnInviteListener before onActivityCreated, since that is where the listener is forwarded to
 * the presenter.
 */
package com.tutk.mediasdk.activity.liveview;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseFragment;
import com.tutk.mediasdk.base.BaseRecyclerViewAdapter;
import com.tutk.mediasdk.base.BaseViewHolder;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.manager.CustomLayoutManager;
import com.tutk.mediasdk.custom.view.CustomDialingView;
import com.tutk.mediasdk.fragment.contacts.ContactsPresenter;
import com.tutk.mediasdk.obj.FriendInfo;

import java.util.ArrayList;
import java.util.Collections;

public class InviteFragment extends BaseFragment<InvitePresenter> implements Contract.IInviteFragmentView, View.OnClickListener {
    /**
     * False until config runs, and config needs an existing view, so the first inflation always
     * uses the portrait layout.
     */
    private boolean mIsLandscape;

    private RecyclerView recycler_view;
    private TextView tv_number;
    private ImageButton btn_clear;

    private CustomDialingView custom_dialing_view;
    private ImageButton btn_dialing;
    private ImageButton btn_address;
    private ImageButton btn_close;
    private View view_line;
    private ImageView image_next;

    /**
     * Strong reference held here; the presenter stores only a WeakReference to the same listener,
     * so this field is what keeps it reachable from the fragment.
     */
    private InvitePresenter.OnInviteListener mInviteListener;

    @Override
    public int inflateView() {
        return mIsLandscape ? R.layout.fragment_invite_landscape : R.layout.fragment_invite_portrait;
    }

    @Override
    public void initActionBar() {
        layout_actionbar.setVisibility(View.GONE);
    }

    @Override
    public void initView() {
        // Sorts the shared static friend list in place with the contacts comparator; the adapter
        // below wraps that same list, so row order follows the sort.
        Collections.sort(App.sFriendList, new ContactsPresenter.SortComparator());

        FriendListAdapter friendListAdapter = new FriendListAdapter(getActivity(), R.layout.item_live_view_fragment, App.sFriendList);

        recycler_view = getView().findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new CustomLayoutManager(1, RecyclerView.VERTICAL));
        recycler_view.setAdapter(friendListAdapter);
        // The panel starts in keypad mode with the list hidden; the tabs or resetView reveal it.
        recycler_view.setVisibility(View.GONE);

        tv_number = getView().findViewById(R.id.tv_number);
        btn_clear = getView().findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(this);
        custom_dialing_view = getView().findViewById(R.id.custom_dialing_view);
        custom_dialing_view.setOnDialingClickListener(new CustomDialingView.OnDialingClickListener() {
            @Override
            public void onNumberCallback(int digit) {
                // Appends the pressed digit to the shown text, e.g. "12" plus 3 becomes "123";
                // there is no length cap here, and the presenter rejects anything that is not
                // exactly six characters.
                String accountID = tv_number.getText().toString();
                accountID += digit;
                tv_number.setText(accountID);
            }

            @Override
            public void onCall() {
                String accountID = tv_number.getText().toString();
                // A typed ID has no known image URL, hence null.
                mPresenter.checkAccountID(accountID, null);
            }
        });

        // Each orientation binds a different set of views and leaves the rest null: portrait never
        // sets image_next or view_line, landscape never sets btn_dialing, btn_address or
        // btn_close.
        if (mIsLandscape) {
            initLandscapeLayout();
        } else {
            initPortraitLayout();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Forwards whatever listener was set before this point; a later setOnInviteListener call
        // only updates this fragment's field and does not reach the presenter.
        mPresenter.setOnInviteListener(mInviteListener);
    }

    @Override
    public InvitePresenter initPresenter() {
        return new InvitePresenter();
    }

    private void initLandscapeLayout() {
        image_next = getView().findViewById(R.id.image_next);
        image_next.setOnClickListener(this);
        view_line = getView().findViewById(R.id.view_line);
    }

    private void initPortraitLayout() {
        btn_dialing = getView().findViewById(R.id.btn_dialing);
        btn_dialing.setOnClickListener(this);
        btn_address = getView().findViewById(R.id.btn_address);
        btn_address.setOnClickListener(this);
        btn_close = getView().findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Wipes the typed ID when the panel is hidden so the next show starts empty.
            tv_number.setText("");
        }
    }

    /**
     * Requires the view to exist: it treats the root as a LinearLayout whose last child is the
     * orientation-specific body, removes that child, inflates the layout for the new orientation
     * into the root, and rebinds all views and listeners through initView.
     */
    public void config(boolean isLandscape) {
        mIsLandscape = isLandscape;

        LinearLayout contentLayout = (LinearLayout) getView();
        contentLayout.removeViewAt(contentLayout.getChildCount() - 1);
        if (mIsLandscape) {
            getLayoutInflater().inflate(R.layout.fragment_invite_landscape, contentLayout);
        } else {
            getLayoutInflater().inflate(R.layout.fragment_invite_portrait, contentLayout);
        }
        initView();
    }

    /**
     * Friend rows showing nickname and account ID; tapping a row sends that friend's stored
     * account ID and image URL to the presenter.
     */
    private class FriendListAdapter extends BaseRecyclerViewAdapter<FriendInfo> {
        private ArrayList<FriendInfo> friends;

        FriendListAdapter(Context context, int layoutId, ArrayList<FriendInfo> data) {
            super(context, layoutId, data);
            // Same list instance as App.sFriendList, so positions match what initView sorted.
            this.friends = data;
        }

        @Override
        public void onClick(int position) {
            super.onClick(position);

            FriendInfo friendInfo = friends.get(position);
            mPresenter.checkAccountID(friendInfo.mAccountID, friendInfo.mImageUrl);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            FriendInfo friendInfo = friends.get(position);
            TextView tv_nick_name = holder.getView(R.id.tv_nick_name);
            tv_nick_name.setText(friendInfo.mNickName);
            TextView tv_account_id = holder.getView(R.id.tv_account_id);
            tv_account_id.setText(friendInfo.mAccountID);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Landscape slides in and out from the right, portrait from the bottom; transit and
        // nextAnim are not used.
        if (enter) {
            return mIsLandscape ? AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_right_in) : AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_in_anim);
        } else {
            return mIsLandscape ? AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_right_out) : AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_out_anim);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_next:
                resetView();
                break;
            case R.id.btn_dialing:
                recycler_view.setVisibility(View.GONE);
                tv_number.setVisibility(View.VISIBLE);
                btn_clear.setVisibility(View.VISIBLE);
                custom_dialing_view.setVisibility(View.VISIBLE);
                // The selected tab gets bg_logout_start and the other bg_logout_end; the
                // btn_address case mirrors this.
                btn_dialing.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_logout_start));
                btn_address.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_logout_end));
                break;
            case R.id.btn_address:
                recycler_view.setVisibility(View.VISIBLE);
                tv_number.setVisibility(View.GONE);
                btn_clear.setVisibility(View.GONE);
                custom_dialing_view.setVisibility(View.GONE);
                btn_dialing.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_logout_end));
                btn_address.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_logout_start));
                break;
            case R.id.btn_clear:
                String accountID = tv_number.getText().toString();
                // Backspace: drops the last character, e.g. "123" becomes "12"; an empty field is
                // left alone.
                if (accountID.length() != 0) {
                    accountID = accountID.substring(0, accountID.length() - 1);
                    tv_number.setText(accountID);
                }
                break;
            case R.id.btn_close:
                // Closing is delegated to the owner through the listener; with none set, this
                // button only trims the number.
                if (mInviteListener != null) {
                    mInviteListener.closeFragment();
                }
                // closing also drops the last entered digit
                String number = tv_number.getText().toString();
                if (number.length() != 0) {
                    tv_number.setText(number.substring(0, number.length() - 1));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void resetView() {
        // isDialing is true when the list is visible, in which case the keypad is brought back and
        // the list hidden; otherwise the list is shown and the keypad hidden.
        boolean isDialing = recycler_view.getVisibility() == View.VISIBLE;
        recycler_view.setVisibility(isDialing ? View.GONE : View.VISIBLE);
        tv_number.setVisibility(isDialing ? View.VISIBLE : View.GONE);
        btn_clear.setVisibility(isDialing ? View.VISIBLE : View.GONE);
        custom_dialing_view.setVisibility(isDialing ? View.VISIBLE : View.GONE);
        image_next.setImageResource(isDialing ? R.drawable.btn_recents_dropdown : R.drawable.btn_recents_packup);
        // view_line becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
        view_line.setVisibility(isDialing ? View.VISIBLE : View.INVISIBLE);
    }

    public void setOnInviteListener(InvitePresenter.OnInviteListener listener) {
        mInviteListener = listener;
    }
}
