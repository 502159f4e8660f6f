/*
 * Checks the plain rules the screens rest on, one input and expected output at a time: building
 * stores from listing HTML and price JSON, their prices, sorting, parceling and update-time text,
 * the page parsers, the settings plist, the zip table, calendar arithmetic, text and money-input
 * helpers, and AppService's flags and lookups. setUp points AppConfig at the test server before
 * each test, and tearDown clears saved preferences and singletons afterwards, so every test gets a
 * fresh AppService. In appServiceRules, requestAllPopularStrains changes what a later
 * locationToLatLong returns, so the order of its assertions matters.
 */
package com.zalbezo.free;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.text.SpannableStringBuilder;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;

/** The rules the jobs rest on: factories, parsers, settings, lookups, dates, text helpers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Points every AppConfig url at the test server before each test, so any request AppService
     * makes reaches that server.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.startServer("settings.plist");
    }

    @After
    public void tearDown() throws Exception {
        AppRun.reset();
    }

    private static StoreObject wikileaf(String json) throws Exception {
        return StoreObject.createStoreObjectWikileaf(new JSONObject(json));
    }

    /**
     * Sets only the name and the gram and eighth price strings; every other field keeps its
     * default.
     */
    private static StoreObject store(String name, String gram, String eighth) {
        StoreObject s = new StoreObject();
        s.name = name;
        s.gram = gram;
        s.eighth = eighth;
        return s;
    }

    @Test
    public void storeObjectFactoriesAcceptAndReject() throws Exception {
        // A listing anchor: the title gives the name, the copy list gives the store kinds, and
        // each price div pairs a unit label with a price span in either order; the Pound row is
        // not read, and there is no quarter row, so quarter stays null.
        String html = "<a title=\"Green\" href=\"/d/green\">"
                + "<div class=\"x m-dispensary__copy\"><ul><li>Dispensary</li><li>Delivery</li></ul></div>"
                + "<div class=\"m-dispensary__prices\"><div><span>Gram</span><span class=\"price\">$10</span></div>"
                + "<div><span class=\"price\">$35</span><span>Eighth</span></div><div><span>Pound</span><span class=\"price\">$9</span></div></div></a>";
        StoreObject s = StoreObject.createStoreObject(Jsoup.parse(html).selectFirst("a"));
        assertEquals("Green", s.name);
        assertEquals("$10", s.gram);
        assertEquals("$35", s.eighth);
        assertNull(s.quarter);
        assertTrue(s.dispensary && s.delivery && !s.recreational);
        // Without a title, no store is built.
        assertNull(StoreObject.createStoreObject(Jsoup.parse(html.replace("title=\"Green\"", "")).selectFirst("a")));
        // With Gram renamed Pound and Eighth renamed Kilo, no row has a known unit, so no store is
        // built.
        assertNull(StoreObject.createStoreObject(Jsoup.parse(html.replace("Gram", "Pound").replace("Eighth", "Kilo")).selectFirst("a")));
        // Without the prices block, no store is built.
        assertNull(StoreObject.createStoreObject(Jsoup.parse(html.replace("m-dispensary__prices", "other")).selectFirst("a")));

        // The keys of all_prices select the unit, as the assertions show: 1 is gram, 2 eighth, 5
        // ounce, and 3 quarter in pageParsers; a price of 0 counts as missing, so eighth stays
        // null.
        String json = "{\"title\":\"Leaf\",\"url\":\"http://s/1\",\"license_name\":\"Retail Dispensary\","
                + "\"store_type\":\"Recreational\",\"all_prices\":{\"1\":\"12\",\"2\":\"0\",\"5\":\"200\"}}";
        StoreObject w = wikileaf(json);
        assertEquals("12", w.gram);
        assertNull(w.eighth);
        assertEquals("200", w.ounce);
        assertTrue(w.dispensary && w.recreational && !w.delivery);
        // A delivery license sets only delivery; recreational comes out false here although
        // store_type still says Recreational.
        StoreObject d = wikileaf(json.replace("Retail Dispensary", "Delivery Service"));
        assertTrue(d.delivery && !d.dispensary && !d.recreational);
        // A missing title or url gives null.
        assertNull(wikileaf(json.replace("\"title\":\"Leaf\",", "")));
        assertNull(wikileaf(json.replace("\"url\":\"http://s/1\",", "")));
        // When every price is zero or below there is nothing to show, and no store is built.
        assertNull(wikileaf(json.replace("\"12\"", "\"0\"").replace("\"200\"", "\"-1\"")));
        // a price that is null or not a number is skipped, and the store keeps its others
        StoreObject n = wikileaf(json.replace("\"2\":\"0\"", "\"2\":null,\"3\":\"call\""));
        assertEquals("12", n.gram);
        assertNull(n.eighth);
        assertNull(n.quarter);
    }

    @Test
    public void storeObjectPricesAndSorting() {
        // getPrice adds a dollar sign when it is missing and keeps one that is there; index 0 is
        // gram, 1 eighth, and an unset unit or an index out of range such as 7 gives null.
        StoreObject s = store("A", "12.5", "$40");
        assertEquals("$12.5", s.getPrice(0));
        assertEquals("$40", s.getPrice(1));
        assertNull(s.getPrice(2));
        assertNull(s.getPrice(7));
        // getDollarPrice parses the number, and text that does not parse, such as a price per
        // gram, or an unset unit gives Double.MAX_VALUE, which sorts last.
        assertEquals(12.5, s.getDollarPrice(0), 0);
        assertEquals(Double.MAX_VALUE, store("B", "$10/g", null).getDollarPrice(0), 0);
        assertEquals(Double.MAX_VALUE, s.getDollarPrice(3), 0);

        List<StoreObject> list = new ArrayList<>(Arrays.asList(store("C", "10", null), store("B", "9", "30"),
                store("A", "10", "20"), store("D", "abc", "25")));
        // For grams, B at 9 comes first and D, whose price does not parse, comes last; A comes
        // before C at the same price, although C is first in the input.
        List<StoreObject> grams = StoreObject.filterAndSort(list, 0);
        assertEquals(Arrays.asList("B", "A", "C", "D"), names(grams));
        // For eighths, C has no price and is left out, leaving A at 20, D at 25 and B at 30.
        assertEquals(Arrays.asList("A", "D", "B"), names(StoreObject.filterAndSort(list, 1)));
        // The input list keeps its order, so the result is a separate list.
        assertEquals("C", list.get(0).name);
        assertNull(StoreObject.filterAndSort(null, 0));
    }

    private static List<String> names(List<StoreObject> list) {
        List<String> names = new ArrayList<>();
        for (StoreObject s : list) names.add(s.name);
        return names;
    }

    @Test
    public void storeObjectParcelReportAndUpdateTime() {
        StoreObject s = store("Leaf", "12", "35");
        s.href = "http://s/1";
        s.recreational = true;
        s.addr = "1 Main St";
        // firebaseObject is null until a strain is set.
        assertNull(s.firebaseObject());
        s.setStrain("hybrid", "Blue Dream");
        s.user_eighth = "33";
        // The user's eighth price goes under u_eighth, a true flag becomes 1, and a false flag is
        // left out.
        assertEquals("33", s.firebaseObject().get("u_eighth"));
        assertEquals(1, s.firebaseObject().get("recreational"));
        assertFalse(s.firebaseObject().containsKey("delivery"));

        // A parcel round trip keeps the name, prices, strain and flags, but addr comes back null.
        Parcel parcel = Parcel.obtain();
        s.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        StoreObject back = StoreObject.CREATOR.createFromParcel(parcel);
        assertEquals("Leaf", back.name);
        assertEquals("35", back.eighth);
        assertEquals("Blue Dream", back.strainName);
        assertTrue(back.recreational && !back.delivery);
        assertNull(back.addr);

        // Updated 5 hours 10 minutes ago reads as 5 hours, so the part of an hour is dropped.
        Calendar fiveHoursAgo = MyDate.todayDate();
        fiveHoursAgo.add(Calendar.MINUTE, -5 * 60 - 10);
        s.updatedDate = fiveHoursAgo;
        assertEquals("Updated 5 hours ago", s.updatedTimeAgo(0));
        // With no update date the text falls back to one hour ago.
        s.updatedDate = null;
        assertEquals("Updated 1 hour ago", s.updatedTimeAgo(0));
        // The generated time is never in the future, and its hour is 6 plus the first letter's
        // code modulo 5: for the name Leaf, 'L' is 76, 76 % 5 = 1, so hour 7.
        s.generateUpdatedDate();
        assertTrue(s.updatedDate.getTimeInMillis() <= System.currentTimeMillis());
        assertEquals(6 + ('L' % 5), s.updatedDate.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void pageParsers() throws Exception {
        Popular popular = new Popular("u", 0, null);
        String tile = "<a href=\"/s/%s\"><div class=\"big strain-tile\"><svg><text id=\"%s\"><tspan text-anchor=\"end\">%s</tspan></text></svg></div></a>";
        // Of the tiles, only the first Blue Dream is kept with its link: the repeated name, the
        // other names and the tile without the big class are not kept.
        popular.parseData(String.format(tile, "bd", "Blue Dream", "Blue Dream") + String.format(tile, "x", "Unknown Kush", "Unknown Kush")
                + String.format(tile, "bd2", "Blue Dream", "Blue Dream") + String.format(tile, "wc", "Wedding Cake", "{long}")
                + "<div class=\"strain-tile\"><svg><text id=\"Wedding Cake\"><tspan text-anchor=\"end\">W</tspan></text></svg></div>");
        assertEquals(Arrays.asList("Blue Dream"), popular.myNames);
        assertEquals(Arrays.asList("/s/bd"), popular.myLinks);
        assertTrue(popular.isValid());
        // Parsing null returns null.
        assertNull(new Popular("u", 0, null).parseData(null));

        Price price = new Price("u", 1, "Bubba Kush", null);
        // Only the section shown for the FLOWER tab is read; within it the anchor with no title is
        // skipped, leaving one store, tagged with the strain name and, for type index 1, indica.
        price.parseData("<section data-ng-show=\"tab=='Edibles'\"><a title=\"E\" href=\"/e\"></a></section>"
                + "<section data-ng-show=\"tab=='FLOWER'\"><a href=\"/none\">x</a><a title=\"F\" href=\"/f\">"
                + "<div class=\"m-dispensary__prices\"><div><span>Gram</span><span class=\"price\">$9</span></div></div></a></section>");
        assertEquals(1, price.myPrices.size());
        assertEquals("indica", price.myPrices.get(0).strainType);
        assertEquals("Bubba Kush", price.myPrices.get(0).strainName);
        // The post data replaces the earlier list: the entry with an empty title is rejected,
        // leaving G with a quarter price of 60 from key 3.
        price.parsePostData("[{\"title\":\"G\",\"url\":\"/g\",\"all_prices\":{\"3\":\"60\"}},{\"title\":\"\",\"url\":\"/h\"}]");
        assertEquals(1, price.myPrices.size());
        assertEquals("60", price.myPrices.get(0).quarter);
        assertFalse(new Price("u", 0, "n", null).isValid());

        Store st = new Store("http://s/1", store("Green Leaf", "1", null), null);
        // Of the two coordinate objects in scripts, only the one assigned to m is used; the first
        // pin paragraph gives the address, the phone paragraph gives the phone, and the second pin
        // is not used.
        st.parseData("<script>var a = {\"lat\":1.5,\"lon\":2.5};</script><script>m = {\"lat\":39.7,\"lon\":-104.9}</script>"
                + "<div class=\"dispensary-info\"><p><img src=\"/i/pin.svg\"> 1 Main St</p><p><img src=\"/i/phone.svg\"> (303) 555-0100</p>"
                + "<p><img src=\"/i/pin.svg\"> 2 Other St</p></div>");
        assertEquals("39.7", st.myLatitude);
        assertEquals("-104.9", st.myLongitude);
        assertEquals("1 Main St", st.myAddress);
        assertEquals("(303) 555-0100", st.myPhone);
        // A single place result is taken even when its name differs from the store's.
        assertEquals("success", st.parsePlaces("{\"results\":[{\"place_id\":\"p1\",\"name\":\"Other\",\"vicinity\":\"v\",\"rating\":4}]}"));
        assertEquals("p1", st.myPlaceID);
        // With several results, the one whose name contains the store's name is chosen; when none
        // does, the result is null.
        assertEquals("success", st.parsePlaces("{\"results\":[{\"place_id\":\"p2\",\"name\":\"Zed\",\"vicinity\":\"v\"},"
                + "{\"place_id\":\"p3\",\"name\":\"Green Leaf, LLC\",\"vicinity\":\"v3\"}]}"));
        assertEquals("p3", st.myPlaceID);
        assertNull(st.parsePlaces("{\"results\":[{\"place_id\":\"p4\",\"name\":\"Zed\",\"vicinity\":\"v\"},{\"place_id\":\"p5\",\"name\":\"Y\",\"vicinity\":\"v\"}]}"));
        // Coordinates come from the q parameter of a maps.google.com link, and a link on another
        // host gives false.
        assertTrue(st.parseGoogleMapLocation("https://maps.google.com/?z=3&q=40.1,-105.2"));
        assertEquals("40.1", st.myLatitude);
        assertFalse(st.parseGoogleMapLocation("https://example.com/map?q=1,2"));
        assertFalse(st.parseGoogleMapLocation2("no coordinates"));
        // The second parser needs the whole m object up to its closing brace, so cut-off text
        // gives false.
        assertFalse(st.parseGoogleMapLocation2("m = {\"lat\":39.7,\"lon\":-104.9"));
    }

    @Test
    public void settingPlist() {
        String plist = "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>rate</key><dict><key>first_time</key><integer>3</integer></dict>"
                + "<key>msgs</key><dict><key>stop</key><integer>1</integer></dict></dict></plist>";
        // Nested keys set the fields, rate and first_time into rate_first_time, msgs and stop into
        // stop_flag; keys that are absent leave their field at -1.
        Setting s = new Setting(Setting.Source.Local, plist);
        assertEquals(3, s.rate_first_time);
        assertEquals(1, s.stop_flag);
        assertEquals(-1, s.update_flag);
        assertEquals(-1, s.state_verify);
        // setData with null keeps the raw text and the values already parsed.
        s.setData(null);
        assertEquals(plist, s.raw);
        assertEquals(3, s.rate_first_time);
        // Text that does not parse leaves every flag at -1.
        Setting bad = new Setting(Setting.Source.Local, "<not a plist");
        assertEquals(-1, bad.rate_first_time);
        assertEquals(-1, bad.stop_flag);
    }

    @Test
    public void zipTableLookups() {
        // Loads the zip table from the app's resources; the lookups below need it loaded first.
        Ziplatlong.getZip(AppService.getInstance().getContext());
        // Spaces around the zip code are trimmed; a code not in the table, one with four digits or
        // one with a letter gives null.
        assertEquals("Portland,OR", Ziplatlong.getZipLocation(" 97209 "));
        assertNull(Ziplatlong.getZipLocation("97208"));
        assertNull(Ziplatlong.getZipLocation("9720"));
        assertNull(Ziplatlong.getZipLocation("9720a"));
        // City and state match without regard to case, and a city under the wrong state gives
        // null.
        assertArrayEquals(new Double[]{39.7525, -104.9995}, Ziplatlong.getLatLong("denver", "co"));
        assertNull(Ziplatlong.getLatLong("Denver", "CA"));

        LinkedHashSet<String> found = new LinkedHashSet<>();
        // Matches are City,ST entries that start with the typed text, so 'Boston,M' matches across
        // the comma.
        Ziplatlong.findLocationMatches(found, "san", 30);
        assertEquals(Arrays.asList("San Francisco,CA"), new ArrayList<>(found));
        found.clear();
        Ziplatlong.findLocationMatches(found, "Boston,M", 30);
        assertEquals(Arrays.asList("Boston,MA"), new ArrayList<>(found));
        found.clear();
        found.add("__");
        // Entries already in the set stay first, and new matches are added after them.
        Ziplatlong.findLocationMatches(found, "Bo", 2);
        assertEquals(Arrays.asList("__", "Boston,MA"), new ArrayList<>(found));
    }

    @Test
    public void dateArithmetic() {
        // Days are counted as calendar days, not 24-hour spans: 18:00 on the 5th to 01:00 on the
        // 7th is 31 hours but 2 days, and -2 the other way round.
        Calendar jan5 = new GregorianCalendar(2024, Calendar.JANUARY, 5, 18, 0);
        Calendar jan7 = new GregorianCalendar(2024, Calendar.JANUARY, 7, 1, 0);
        assertEquals(2, MyDate.numberOfDaysUntil(jan5, jan7));
        assertEquals(-2, MyDate.numberOfDaysUntil(jan7, jan5));
        assertEquals(0, MyDate.numberOfDaysUntil(jan5, jan5));
        // across the autumn clock change: the 25-hour day counts as one day
        java.util.TimeZone denver = java.util.TimeZone.getTimeZone("America/Denver");
        Calendar nov2 = new GregorianCalendar(denver), nov3 = new GregorianCalendar(denver);
        nov2.set(2024, Calendar.NOVEMBER, 2, 12, 0);
        nov3.set(2024, Calendar.NOVEMBER, 3, 12, 0);
        assertEquals(1, MyDate.numberOfDaysUntil(nov2, nov3));
        assertEquals(0, MyDate.numberOfDaysUntil(nov3, nov3));
        // a late-December day in week 1 belongs to the next year's first week
        Calendar dec30 = new GregorianCalendar(2024, Calendar.DECEMBER, 30);
        assertEquals(1, dec30.get(Calendar.WEEK_OF_YEAR));
        assertEquals("wy_2025_1", MyDate.weekYearString(dec30, null));
        Calendar nov2023 = new GregorianCalendar(2023, Calendar.NOVEMBER, 20);
        Calendar feb2024 = new GregorianCalendar(2024, Calendar.FEBRUARY, 1);
        // Months are counted as calendar months with the day ignored: the 20th of November to the
        // 1st of February is 3, and back to the 1st of January is -1.
        assertEquals(3, MyDate.numberOfMonthsUntil(nov2023, feb2024));
        assertEquals(-3, MyDate.numberOfMonthsUntil(feb2024, nov2023));
        assertEquals(-1, MyDate.numberOfMonthsUntil(feb2024, new GregorianCalendar(2024, Calendar.JANUARY, 1)));
        // The month part uses Calendar's zero-based month, so January gives 00, and setYYYYMMDD
        // reads it back the same way.
        assertEquals(20240005, MyDate.getYYYYMMDD(jan5));
        // setYYYYMMDD leaves jan7 unchanged, as the next assertion checks.
        assertEquals(jan5.get(Calendar.DAY_OF_MONTH), MyDate.setYYYYMMDD(jan7, 20240005).get(Calendar.DAY_OF_MONTH));
        assertEquals(7, jan7.get(Calendar.DAY_OF_MONTH));
        // Adding 27 days to the 5th of January reaches February.
        assertEquals(Calendar.FEBRUARY, MyDate.addDays(jan5, 27).get(Calendar.MONTH));
        // setMinutes sets the time of day in minutes after midnight, 615 being 10:15, and sameDate
        // ignores the time and is false against null.
        assertEquals(615, MyDate.getMinutes(MyDate.setMinutes(jan5, 615)));
        assertTrue(MyDate.sameDate(jan5, MyDate.setMinutes(jan5, 1)));
        assertFalse(MyDate.sameDate(jan5, null));
        // June 2024 starts on a Saturday: first working day the 3rd, last the 28th, first weekend day the 1st
        Calendar june = MyDate.date(new GregorianCalendar(2024, Calendar.JUNE, 15).getTimeInMillis());
        // With 1 the first working day is returned and with -1 the last; getWeekEndOf does the
        // same for weekend days, and getDayOf with 0 returns 30 for June.
        assertEquals(3, MyDate.getWeekDayOf(june, 1));
        assertEquals(28, MyDate.getWeekDayOf(june, -1));
        assertEquals(1, MyDate.getWeekEndOf(june, 1));
        assertEquals(30, MyDate.getWeekEndOf(june, -1));
        assertEquals(30, MyDate.getDayOf(june, 0));
        assertEquals(1, MyDate.numberOfWeeksUntil(june, MyDate.addDays(june, 7)));
    }

    @Test
    public void textHelpers() {
        // timeAgo takes epoch seconds as text: a time in the future is Just now, 90 seconds is 1m,
        // 30 hours Yesterday, 8 days Last week, 20 days 2w, 40 days Last month and 366 days 1y.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("Just now", Utils.timeAgo(Long.toString(now + 100)));
        assertEquals("30s ago", Utils.timeAgo(Long.toString(now - 30)));
        assertEquals("1m ago", Utils.timeAgo(Long.toString(now - 90)));
        assertEquals("5h ago", Utils.timeAgo(Long.toString(now - 5 * 3600 - 60)));
        assertEquals("Yesterday", Utils.timeAgo(Long.toString(now - 30 * 3600)));
        assertEquals("3d ago", Utils.timeAgo(Long.toString(now - 3 * 86400 - 60)));
        assertEquals("Last week", Utils.timeAgo(Long.toString(now - 8 * 86400)));
        assertEquals("2w ago", Utils.timeAgo(Long.toString(now - 20 * 86400)));
        assertEquals("Last month", Utils.timeAgo(Long.toString(now - 40 * 86400)));
        assertEquals("1y ago", Utils.timeAgo(Long.toString(now - 366 * 86400)));
        // The last component is the text after the last slash, empty after a trailing slash, the
        // whole text when there is no slash; removing it leaves the text before the slash, or
        // empty.
        assertEquals("c.jpg", Utils.getLastPathComponent("a/b/c.jpg"));
        assertEquals("", Utils.getLastPathComponent("a/b/"));
        assertEquals("x", Utils.getLastPathComponent("x"));
        assertEquals("a/b", Utils.removeLastPathComponent("a/b/c.jpg"));
        assertEquals("", Utils.removeLastPathComponent("x"));

        // As an InputFilter, returning the source keeps the typed text and returning empty text
        // rejects it.
        MoneyValueFilter filter = new MoneyValueFilter();
        // A digit is accepted while at most two decimals result: typing 4 after 12.3 gives 12.34,
        // and a 5 after 12.34 would make three.
        assertEquals("4", filter.filter("4", 0, 1, new SpannableStringBuilder("12.3"), 4, 4).toString());
        assertEquals("", filter.filter("5", 0, 1, new SpannableStringBuilder("12.34"), 5, 5).toString());
        // A dot at index 1 in 1234 would leave three decimals and is rejected; at index 2 it gives
        // 12.34 and is kept. A minus sign is never accepted.
        assertEquals("", filter.filter(".", 0, 1, new SpannableStringBuilder("1234"), 1, 1).toString());
        assertEquals(".", filter.filter(".", 0, 1, new SpannableStringBuilder("1234"), 2, 2).toString());
        assertEquals("", filter.filter("-", 0, 1, new SpannableStringBuilder("12"), 0, 0).toString());
    }

    @Test
    public void appServiceRules() {
        AppService service = AppService.getInstance();
        // With no setting applied, every flag is off.
        assertFalse(service.stopAppFlag() || service.updateAppFlag() || service.needStateVerification() || service.useFirebase());
        // stop_flag 0 is off, update_flag 1 is on, firebase_enable 2 also counts as on, and
        // state_verify stays -1, so no state check.
        Setting s = new Setting(Setting.Source.Local);
        s.stop_flag = 0;
        s.update_flag = 1;
        s.firebase_enable = 2;
        service.applySetting(s);
        assertFalse(service.stopAppFlag());
        assertTrue(service.updateAppFlag());
        assertTrue(service.useFirebase());
        assertFalse(service.needStateVerification());

        // The space after the comma is dropped, so 'Portland, OR' is found in the zip table;
        // Pueblo is not there, and null gives null.
        assertArrayEquals(new Double[]{45.5072, -122.6904}, AppService.locationToLatLong("Portland, OR"));
        assertNull(AppService.locationToLatLong("Pueblo,CO"));
        assertNull(AppService.locationToLatLong(null));
        // requestAllPopularStrains keeps the given point for the place, so later lookups for
        // Pueblo,CO return it.
        service.requestAllPopularStrains("Pueblo,CO", new Double[]{38.25, -104.6});
        assertArrayEquals(new Double[]{38.25, -104.6}, AppService.locationToLatLong("Pueblo,CO"));

        // Full US state names map to their codes whatever the case; names from another country,
        // and unknown names, come back unchanged.
        assertEquals("CO", service.USStateToShortName("US", "Colorado"));
        assertEquals("DC", service.USStateToShortName("US", "district of columbia"));
        assertEquals("Ontario", service.USStateToShortName("CA", "Ontario"));
        assertEquals("Atlantis", service.USStateToShortName("US", "Atlantis"));

        // The id depends on both the type index and the name: a name not listed under that type,
        // or a null name, gives 0.
        assertEquals(1, service.getWikileafStrainID(0, "Blue Dream"));
        assertEquals(24, service.getWikileafStrainID(2, "durban poison"));
        assertEquals(0, service.getWikileafStrainID(1, "Blue Dream"));
        assertEquals(0, service.getWikileafStrainID(0, null));
    }
}
