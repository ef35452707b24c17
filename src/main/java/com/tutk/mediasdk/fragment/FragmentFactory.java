/*
 * Creates the tab fragments by index and caches each one in a static map, so later calls with the
 * same index return the same instance until removeFragmentAll clears the map. The index constants
 * double as tab positions elsewhere; the album screen, for example, moves a pager to HOME.
 */
package com.tutk.mediasdk.fragment;

import android.util.ArrayMap;

import com.tutk.mediasdk.base.BaseFragment;
import com.tutk.mediasdk.fragment.about.AboutFragment;
import com.tutk.mediasdk.fragment.contacts.ContactsFragment;
import com.tutk.mediasdk.fragment.history.HistoryFragment;
import com.tutk.mediasdk.fragment.home.HomeFragment;

public class FragmentFactory {
    public static final int HOME = 0;
    public static final int HISTORY = 1;
    public static final int CONTACTS = 2;
    public static final int ABOUT = 3;

    private static final ArrayMap<Integer, BaseFragment> FRAGMENT_MAP = new ArrayMap<>();

    /**
     * Any index other than the four constants reaches the default branch and returns null.
     */
    public static BaseFragment createFragment(int index) {
        if (FRAGMENT_MAP.containsKey(index)) return FRAGMENT_MAP.get(index);
        BaseFragment baseFragment = null;
        switch (index) {
            case HOME:
                baseFragment = new HomeFragment();
                break;
            case HISTORY:
                baseFragment = new HistoryFragment();
                break;
            case CONTACTS:
                baseFragment = new ContactsFragment();
                break;
            case ABOUT:
                baseFragment = new AboutFragment();
                break;
            default:
                break;
        }
        FRAGMENT_MAP.put(index, baseFragment);
        return baseFragment;
    }

    /**
     * After this call, the next createFragment call for each index builds a fresh instance.
     */
    public static void removeFragmentAll() {
        FRAGMENT_MAP.clear();
    }
}
