/*
 * Fetches a page of popular strains for one strain type on a background task and extracts their
 * names and links. loadFromURL builds the object and starts the task, which does a GET with a 10
 * second connect timeout and runs parseData on the body. onPostExecute then calls the listener on
 * the main thread whether or not anything was found. myNames and myLinks are filled in matching
 * order, and isValid is false until a parse has finished; parseDataOldWay with getLinkFromSrc
 * reads an image-based layout instead.
 */
package com.zalbezo.free;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Popular {
    /**
     * Called once per load, after the background work, with the instance whose lists hold the
     * results or stay null on failure.
     */
    public interface PopularListener {
        void popularLoadCompletion(Popular inst);
    }

    private static final String TAG = "Popular";

    public PopularListener delegate = null;
    /**
     * 0 means hybrid, 1 indica and any other value, such as 2, sativa.
     */
    public int strainType = 0;
    public List<String> myNames = null;
    public List<String> myLinks = null;
    public String myUrl = null;

    public Popular(String url, int strainType, PopularListener delegate) {
        this.myUrl = url;
        this.strainType = strainType;
        this.delegate = delegate;
    }

    public static Popular loadFromURL(String url, int strainType, PopularListener delegate) {
        Popular obj = new Popular(url, strainType, delegate);
        obj.loadData();
        return obj;
    }

    private void loadData() {
        PopularTask task = new PopularTask();

        // From Honeycomb on, plain execute runs tasks one after another, so the thread pool is
        // named to keep this load from queuing behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myUrl);
        } else {
            task.execute(myUrl);
        }
    }

    /**
     * Both lists are set together at the end of either parse method, so a failed request or read
     * leaves this false.
     */
    public boolean isValid() {
        return ((myUrl != null) && (myNames != null) && (myLinks != null));
    }

    private class PopularTask extends AsyncTask<String, Void, String> {
        public PopularTask() {}

        @Override
        protected String doInBackground(String... urls) {
            Utils.Pair<Integer, String> data = null;

            try {
                URL url = new URL(urls[0]);

                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.setConnectTimeout(10000);

                connection.connect();

                data = Utils.getConnectionString(connection);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (data == null) ? null : parseData(data.second);
        }

        @Override
        protected void onPostExecute(String result) {
            // The string result is ignored; the listener reads the instance instead.
            if (delegate != null) {
                delegate.popularLoadCompletion(Popular.this);
            }
        }
    }

    /**
     * Reads an image src from its end: a last component starting with "badge?" yields null;
     * otherwise the component before it is the link, and the one before that must equal the full
     * type name, so with strainType 1 only paths whose type component is "indica" give a link.
     */
    private String getLinkFromSrc(String src, int strainType) {
        String full_strain_type = (strainType == 0) ? "hybrid" : ((strainType == 1) ? "indica" : "sativa");

        String last = Utils.getLastPathComponent(src);

        if (last.startsWith("badge?"))
            return null;

        // the link is always the component before the last one
        last = Utils.removeLastPathComponent(src);

        String link = Utils.getLastPathComponent(last);

        String strain_type = Utils.getLastPathComponent(Utils.removeLastPathComponent(last));

        if (!strain_type.equals(full_strain_type))
            return null;

        return link;
    }

    public String parseDataOldWay(String html) {
        if (html == null) {
            return null;
        }

        final String CLASS = "class";
        final String STRAIN_TILE = "strain-tile";
        final String IMG_TAG = "img";

        Document doc = Jsoup.parse(html);

        Elements imgs = doc.getElementsByTag(IMG_TAG);

        // Keeps first-seen order and drops repeated names; 48 is only the initial capacity.
        LinkedHashSet<String> myRawNames = new LinkedHashSet<String>(48);
        List<String> myRawLinks = new ArrayList<String>(48);

        for (Element el: imgs) {
            String css_class = el.attr(CLASS);

            if (!css_class.equals(STRAIN_TILE)) {
                continue;
            }

            String name = el.attr("alt");

            if (name.isEmpty()) {
                continue;
            }

            String src = el.attr("src");

            if (src.isEmpty()) {
                continue;
            }

            String link = getLinkFromSrc(src, strainType);

            if (link == null) {
                continue;
            }

            // A link is added only when the name was new, so myLinks stays index-aligned with
            // myNames; a second tile with an earlier name adds to neither.
            int count = myRawNames.size();

            myRawNames.add(name);

            if (myRawNames.size() > count) {
                // unique element

                myRawLinks.add(link);
            }
        }

        myNames = new ArrayList<String>(myRawNames);
        myLinks = myRawLinks;

        return "success";
    }

    /**
     * A div qualifies when "strain-tile" is one of its space-separated classes, so "tile
     * strain-tile" matches; it must sit directly inside an <a> whose non-empty href becomes the
     * link.
     */
    public String parseData(String html) {
        if (html == null) {
            return null;
        }

        final String CLASS = "class";
        final String A = "a";
        final String HREF = "href";
        final String DIV = "div";
        final String STRAIN_TILE = "strain-tile";
        final String TSPAN = "tspan";
        final String TEXT = "text";
        final String ID = "id";

        Document doc = Jsoup.parse(html);

        Elements divs = doc.getElementsByTag(DIV);

        LinkedHashSet<String> myRawNames = new LinkedHashSet<String>(48);
        List<String> myRawLinks = new ArrayList<String>(48);

        String full_strain_type = (strainType == 0) ? "hybrid" : ((strainType == 1) ? "indica" : "sativa");

        for (Element el: divs) {
            String theClass = el.attr(CLASS);

            if (theClass.isEmpty()) {
                continue;
            }

            // does the div really contains a strain details inside a section ?

            boolean valid = false;

            String[] classes = TextUtils.split(theClass, " ");

            for (int index = 0; (!valid && (index < classes.length)); index++) {
                if (classes[index].equals(STRAIN_TILE)) {
                    valid = true;
                }
            }

            if (!valid) {
                continue;
            }

            Element parent_anchor = el.parent();

            if (!parent_anchor.tag().toString().equals(A)) {
                continue;
            }

            String link = parent_anchor.attr(HREF);

            if (link.isEmpty()) {
                continue;
            }

            // The name is the id of the <text> parent of the first tspan with text-anchor "end" in
            // any case, text without "{", and a non-empty parent id; later tspans are tried only
            // while these checks fail.
            String name = null;

            Elements tspans = el.getElementsByTag(TSPAN);

            for (Element span: tspans) {
                String value = span.attr("text-anchor");
                if (!value.equalsIgnoreCase("end")) {
                    continue;
                }

                // can not be the long name

                value = span.text();

                if (value.contains("{")) {
                    continue;
                }

                Element parent = span.parent();

                if (!parent.tag().toString().equals(TEXT)) {
                    continue;
                }

                name = parent.attr(ID);

                if (name.isEmpty()) {
                    name = null;
                    continue;
                }

                break;
            }

            if (name == null) {
                continue;
            }

            // Drops names without a positive ID for this strain type, the same lookup Price uses
            // for its POST request.
            if (AppService.getInstance().getWikileafStrainID(strainType, name) <= 0) {
                continue;
            }

            int count = myRawNames.size();

            myRawNames.add(name);

            if (myRawNames.size() > count) {
                // unique element
                myRawLinks.add(link);
            }
        }

        // The lists are replaced only here, after the whole page has been read.
        myNames = new ArrayList<String>(myRawNames);
        myLinks = myRawLinks;

        return "success";
    }

    public void dump() {
        Log.d(TAG, "popular from " + myUrl);
    }
}
