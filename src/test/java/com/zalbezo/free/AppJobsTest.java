/*
 * Drives the tab screen under Robolectric: each test starts it with openTabs, calls settle after
 * each step before asserting, and inspects dialogs, toasts and started activities through shadows.
 * ShadowStubGeocoder replaces Geocoder in every test.
 */
package com.zalbezo.free;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.zalbezo.free.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalbezo.stubs.ShadowStubGeocoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** More tab, rate prompt, tab bar and back, connectivity, push messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubGeocoder.class)
public class AppJobsTest {

    @After
    public void tearDown() throws Exception {
        // @After runs even when a test fails, so reset always follows it.
        reset();
    }

    private static Intent chosen(TabActivity tabs) {
        // It consumes the next started activity, so calls must follow the order of the clicks;
        // contact and share are wrapped in a chooser, and this returns the inner intent.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void moreTabContactShareRate() throws Exception {
        TabActivity tabs = openTabs("settings.plist");
        ((TabLayout) tabs.findViewById(R.id.tab_bar)).getTabAt(3).select();
        // Tab index 3 is the More page, as the MoreFragment lookup here requires.
        View more = page(tabs, MoreFragment.class).getView();
        more.findViewById(R.id.contact_row).performClick();
        assertEquals("support@mail.example", chosen(tabs).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        more.findViewById(R.id.share_row).performClick();
        assertTrue(chosen(tabs).getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.zalbezo.free"));
        // The rate row starts its page directly, with no chooser around it.
        more.findViewById(R.id.rate_row).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.zalbezo.free",
                shadowOf(tabs).getNextStartedActivity().getDataString());

        // rated: the prompt shows no more, however many launches
        for (int k = 0; k < 5; k++)
            Robolectric.buildActivity(TabActivity.class).setup();
        settle();
        assertNull(dialog());
    }

    @Test
    public void ratePromptLikeAndDislike() throws Exception {
        openTabs("settings.plist");
        // openTabs was launch 1 and this loop makes launches 2 to 4; no dialog may appear yet.
        for (int k = 2; k < 5; k++)
            Robolectric.buildActivity(TabActivity.class).setup();
        settle();
        assertNull(dialog());

        // The fifth launch is the first that must show the rate prompt.
        TabActivity fifth = Robolectric.buildActivity(TabActivity.class).setup().get();
        settle();
        assertEquals(fifth.getString(R.string.rate_text), dialogText());
        // Like leads to the rate1 dialog, and accepting it opens the store page.
        click(BUTTON_POSITIVE);
        assertEquals(fifth.getString(R.string.rate1_text), dialogText());
        click(BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.zalbezo.free",
                shadowOf(fifth).getNextStartedActivity().getDataString());

        // Launches are already past the threshold, so clearing rated makes the very next launch
        // prompt again.
        AppService.getInstance().setRated(false);
        TabActivity sixth = Robolectric.buildActivity(TabActivity.class).setup().get();
        settle();
        // Dislike leads to the rate2 dialog, and accepting it opens the email chooser.
        click(BUTTON_NEGATIVE);
        assertEquals(sixth.getString(R.string.rate2_text), dialogText());
        click(BUTTON_POSITIVE);
        assertEquals("support@mail.example", chosen(sixth).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // After the dislike path, too, later launches show no prompt.
        TabActivity seventh = Robolectric.buildActivity(TabActivity.class).setup().get();
        settle();
        assertNull(dialog());
    }

    @Test
    public void tabBarAndBack() throws Exception {
        openTabs("settings.plist");
        // the screen is recreated, as after a rotation, and works on the pages it shows
        TabActivity tabs = tabsController.recreate().get();
        settle();
        TabLayout bar = tabs.findViewById(R.id.tab_bar);
        ViewPager pager = tabs.findViewById(R.id.view_pager);
        bar.getTabAt(3).select();
        assertEquals(3, pager.getCurrentItem());
        // The selected tab's text takes tabColorTint, and the other tabs keep tabColor.
        assertEquals(tabs.getResources().getColor(R.color.tabColorTint),
                ((TextView) bar.getTabAt(3).getCustomView()).getCurrentTextColor());
        assertEquals(tabs.getResources().getColor(R.color.tabColor),
                ((TextView) bar.getTabAt(0).getCustomView()).getCurrentTextColor());

        // tapping the selected tab again pops its nested fragment
        Fragment nested = new Fragment();
        // It goes into the shown tab's hosted_fragment and onto that tab's child back stack.
        tabs.openNewFragment(nested, R.id.hosted_fragment);
        settle();
        assertSame(nested, findShown(tabs, 3));
        bar.getTabAt(3).select();
        settle();
        assertTrue(findShown(tabs, 3) instanceof MoreFragment);

        // back pops a nested fragment first, then asks for a second press
        tabs.openNewFragment(new Fragment(), R.id.hosted_fragment);
        settle();
        tabs.onBackPressed();
        settle();
        assertTrue(findShown(tabs, 3) instanceof MoreFragment);
        // With nothing left to pop, the first back only shows the exit toast, and the second
        // finishes.
        tabs.onBackPressed();
        assertEquals(tabs.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.isFinishing());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    private static Fragment findShown(TabActivity tabs, int page) {
        // Relies on getFragments listing the pages in pager order, each a HostFragment, whose
        // getFragment gives the top of its child stack.
        return ((HostFragment) tabs.getSupportFragmentManager().getFragments().get(page)).getFragment();
    }

    @Test
    public void connectivityComesBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved before it is cleared, so that it can be restored below and the app
        // starts offline.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        TabActivity tabs = openTabs("settings.plist");
        ((TabLayout) tabs.findViewById(R.id.tab_bar)).getTabAt(1).select();
        settle();
        View find = page(tabs, FindFragment.class).getView();
        TextView placeholder = find.findViewById(R.id.placeholder);
        // Find is tab index 1; offline, it shows the no-internet placeholder.
        assertEquals(tabs.getString(R.string.no_internet_placeholder), placeholder.getText().toString());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The system broadcast reaches the receiver that AppService.initializeService registers,
        // which re-sends it as internetChangedNotification and brings back the select placeholder.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(tabs.getString(R.string.select_placeholder), placeholder.getText().toString());
    }

    @Test
    public void pushMessageShowsToast() throws Exception {
        TabActivity tabs = openTabs("settings.plist");
        // The title and msg extras become the message data read by PushMessageService, which
        // re-broadcasts them; only msg is checked in the toast's text view.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Deals").putExtra("msg", "New prices near you");
        Robolectric.buildService(PushMessageService.class, push).create().startCommand(0, 1);
        settle();
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("New prices near you", text.getText().toString());
    }
}
