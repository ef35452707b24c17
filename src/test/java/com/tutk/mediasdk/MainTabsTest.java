/*
 * Starts the app signed in through the splash screen and clicks each tab in turn. After each click
 * it checks that the matching FragmentFactory page resumes, that the ViewPager shows its index and
 * that the tab is selected. The About page is then checked for the app's versionName and the IOTC
 * and AV library versions that TUTKP2P reports.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.tutk.mediasdk.activity.MainActivity;
import com.tutk.mediasdk.activity.splash.SplashActivity;
import com.tutk.mediasdk.fragment.FragmentFactory;
import com.tutk.p2p.TUTKP2P;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Main's tab bar switches Home, History, Contacts and About; About shows the app, IOTC and AV versions. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Test
    public void tabsSwitchPagesAndAboutShowsVersions() throws Exception {
        AppTestSupport.register("tabs@example.com", "Passw0rd1");
        AppTestSupport.remember("tabs@example.com", "Passw0rd1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = (MainActivity) AppTestSupport.launchNext("main screen");

        // tabs[i] must open pages[i]; the two arrays pair up by index.
        int[] tabs = {R.id.tab_history, R.id.tab_contacts, R.id.tab_home, R.id.tab_about};
        int[] pages = {FragmentFactory.HISTORY, FragmentFactory.CONTACTS, FragmentFactory.HOME, FragmentFactory.ABOUT};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // Copied into an effectively final local so the waitFor lambda can capture it.
            int page = pages[i];
            // createFragment returns the page's fragment, which is polled until it has resumed
            // after the switch.
            AppTestSupport.waitFor("page " + page, () -> FragmentFactory.createFragment(page).isResumed());
            assertEquals(page, main.view_pager.getCurrentItem());
            assertTrue(main.findViewById(tabs[i]).isSelected());
        }

        View about = FragmentFactory.createFragment(FragmentFactory.ABOUT).getView();
        // The label and versionName are joined by a single space.
        assertEquals(main.getString(R.string.text_version) + " "
                + main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName, text(about, R.id.tv_version_app));
        assertEquals("IOTC " + TUTKP2P.TK_getInstance().TK_getIOTCAPIsVersion(), text(about, R.id.tv_version_iotc));
        assertEquals("AV " + TUTKP2P.TK_getInstance().TK_getAVAPIsVersion(), text(about, R.id.tv_version_av));
    }

    private static String text(View view, int id) {
        // Assumes the view with this id is a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
