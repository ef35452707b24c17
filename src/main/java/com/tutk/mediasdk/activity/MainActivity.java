package com.tutk.mediasdk.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.fragment.FragmentFactory;
import com.tutk.mediasdk.fragment.contacts.ContactsFragment;
import com.tutk.mediasdk.fragment.history.HistoryFragment;

/**
 * 主界面: the four FragmentFactory tabs (Home, History, Contacts, About) in a pager with a tab
 * bar; MainPresenter keeps the user online as P2P device while this screen lives.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    public ViewPager view_pager;

    /**
     * Index of the visible tab, in FragmentFactory numbering.
     */
    public int mCurrentItem = FragmentFactory.HOME;

    private View[] mTabs;

    private MainPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTabs = new View[]{findViewById(R.id.tab_home), findViewById(R.id.tab_history),
                findViewById(R.id.tab_contacts), findViewById(R.id.tab_about)};
        for (View tab : mTabs) {
            tab.setOnClickListener(this);
        }
        // mCurrentItem indexes mTabs, so FragmentFactory numbering must match this tab order.
        mTabs[mCurrentItem].setSelected(true);

        view_pager = findViewById(R.id.view_pager);
        // All four tabs stay attached, so the current tab's fragment can always start activities.
        view_pager.setOffscreenPageLimit(mTabs.length - 1);
        // With this behavior only the visible fragment is resumed; the others stay started.
        view_pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return FragmentFactory.createFragment(position);
            }

            @Override
            public int getCount() {
                return mTabs.length;
            }
        });
        view_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrentItem = position;
                for (int i = 0; i < mTabs.length; i++) {
                    mTabs[i].setSelected(i == position);
                }
                // The history and contacts lists are loaded each time their tab is shown.
                if (position == FragmentFactory.HISTORY) {
                    // The cast assumes this index yields a HistoryFragment; the refresh is skipped
                    // while its presenter is null.
                    HistoryFragment fragment = (HistoryFragment) FragmentFactory.createFragment(position);
                    if (fragment.mPresenter != null) fragment.mPresenter.updateList();
                } else if (position == FragmentFactory.CONTACTS) {
                    ContactsFragment fragment = (ContactsFragment) FragmentFactory.createFragment(position);
                    if (fragment.mPresenter != null) fragment.mPresenter.updateList();
                }
            }
        });

        // initAll here is paired with unInitAll in onDestroy.
        mPresenter = new MainPresenter(this);
        mPresenter.initAll();
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mTabs.length; i++) {
            if (mTabs[i] == v) {
                // Tab highlight and list refresh happen in onPageSelected, which ViewPager calls
                // only when the page actually changes.
                view_pager.setCurrentItem(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        mPresenter.unInitAll();
        // The next MainActivity (after logout and login) gets fresh fragments.
        FragmentFactory.removeFragmentAll();
        super.onDestroy();
    }
}
