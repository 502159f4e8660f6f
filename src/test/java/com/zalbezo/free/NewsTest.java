/*
 * Checks the news tab and the article screen. openTabs brings the app up to TabActivity as a
 * verified user in Denver; selecting the third tab shows NewsFragment, whose list fills from the
 * server's news feed. A row click starts NewsActivity with the row's index, which reads that item
 * from AppService's news list and loads its url into CustomWebView. articleButtonsAndToolbar skips
 * the tabs and primes AppService with one item through setNews. Native graphics mode lets
 * screenshot render the tab; tearDown resets preferences and singletons between tests.
 */
package com.zalbezo.free;

import static com.zalbezo.free.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.zalbezo.stubs.ShadowStubGeocoder;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    private ListView openNews(TabActivity tabs) {
        ((TabLayout) tabs.findViewById(R.id.tab_bar)).getTabAt(2).select();
        // The news list belongs to the fragment on the tab's page, so it is found through that
        // fragment's view rather than the activity.
        ListView table = page(tabs, NewsFragment.class).getView().findViewById(R.id.news_table);
        waitFor("news", () -> table.getAdapter().getCount() > 0);
        settle();
        return table;
    }

    /**
     * News rows are string maps, so a row's values are read by key; rows off screen have no cell
     * to inspect.
     */
    @SuppressWarnings("unchecked")
    private String field(ListView table, int row, String key) {
        return ((HashMap<String, String>) table.getAdapter().getItem(row)).get(key);
    }

    @Test
    public void newsTabOpensAnArticle() throws Exception {
        TabActivity tabs = openTabs("settings.plist");
        ListView table = openNews(tabs);
        screenshot(tabs, "news");
        assertEquals(4, table.getAdapter().getCount());
        // settle has laid out the list, so the first cell exists and shows the headline, the
        // source and the age of the post.
        NewsCell first = (NewsCell) table.getChildAt(0);
        assertEquals("Colorado sales reach a new record", ((android.widget.TextView) first.findViewById(R.id.headline)).getText());
        assertEquals("denverpost", ((android.widget.TextView) first.findViewById(R.id.source)).getText());
        assertEquals("30m ago", ((android.widget.TextView) first.findViewById(R.id.time)).getText());
        assertEquals("latimes", field(table, 3, "source"));

        // The click starts NewsActivity with the row position as its index extra, and the article
        // loads that item's url.
        table.performItemClick(table.getChildAt(0), 0, 0);
        Intent intent = started(tabs, NewsActivity.class);
        assertEquals(0, intent.getIntExtra("index", -1));
        NewsActivity article = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        CustomWebView web = article.findViewById(R.id.webview);
        assertEquals("https://www.denverpost.com/2026/12/17/colorado-sales-record/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void newsReloadRules() throws Exception {
        TabActivity tabs = openTabs("settings.plist");
        ListView table = openNews(tabs);
        SwipeRefreshLayout swipe = page(tabs, NewsFragment.class).getView().findViewById(R.id.swiperefresh);
        TabLayout bar = tabs.findViewById(R.id.tab_bar);

        // shown again within five minutes: no reload
        bar.getTabAt(3).select();
        // Leaving for the More tab and coming back within five minutes of the last load does not
        // reload, so the spinner stays off.
        bar.getTabAt(2).select();
        assertFalse(swipe.isRefreshing());

        // a failed pull to refresh stops the spinner and keeps the list
        AppConfig.news_url = "http://127.0.0.1:1/r/cannabis/new.json";
        // The spinner is turned on by hand as a pull would do; a failed loadNews must still turn
        // it off and keep the four rows shown.
        swipe.setRefreshing(true);
        AppService.getInstance().loadNews();
        waitFor("failed load", () -> !swipe.isRefreshing());
        assertEquals(4, table.getAdapter().getCount());
    }

    @Test
    public void articleButtonsAndToolbar() throws Exception {
        // The item needs only a url; setNews with the application primes AppService before any
        // activity, so the article at index 0 finds it.
        HashMap<String, String> item = new HashMap<>();
        item.put("url", "https://news.example/a");
        AppService.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .setNews(java.util.Collections.singletonList(item));
        NewsActivity article = Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("index", 0)).setup().get();
        CustomWebView web = article.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        View left = article.findViewById(R.id.leftButton), right = article.findViewById(R.id.rightButton);
        // History entries are pushed by hand and onPageFinished is called directly, since the
        // activity updates its back and forward buttons when a page finishes.
        shadow.pushEntryToHistory("https://news.example/a");
        shadow.getWebViewClient().onPageFinished(web, "https://news.example/a");
        // With a single page in history, both buttons are disabled.
        assertFalse(left.isEnabled());
        assertFalse(right.isEnabled());

        // a link inside the article: back turns on; back: forward turns on
        web.loadUrl("https://news.example/b");
        // A second page lets back turn on; going back to the first page then lets forward turn on.
        shadow.pushEntryToHistory("https://news.example/b");
        shadow.getWebViewClient().onPageFinished(web, "https://news.example/b");
        assertTrue(left.isEnabled());
        left.performClick();
        shadow.getWebViewClient().onPageFinished(web, "https://news.example/a");
        assertTrue(right.isEnabled());

        // scrolling down hides the toolbar, up shows it
        View toolbar = article.findViewById(R.id.news_bar);
        // Scrolling from 0 to 300 is downward and hides the bar; going back to 100 is upward and
        // shows it again.
        web.scrollTo(0, 300);
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        web.scrollTo(0, 100);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // Each button starts a chooser that wraps the real intent in EXTRA_INTENT: share puts the
        // current url into the text, view opens the url with ACTION_VIEW.
        article.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(web.getUrl()));
        article.findViewById(R.id.viewButton).performClick();
        Intent view = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(web.getUrl(), view.getDataString());

        // The home arrow in the toolbar finishes the article screen.
        shadowOf(article).clickMenuItem(android.R.id.home);
        assertTrue(article.isFinishing());
    }
}
