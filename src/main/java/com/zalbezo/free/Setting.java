/*
 * Holds a small set of integer flags read from a property-list XML document, each left at -1 when
 * its key is absent. A Setting is built either from XML already in hand through the two-argument
 * constructor, or through fromRemote, which returns at once and fills the fields later when a
 * background download of the server URL finishes. setData keeps the raw text, parses it with Plist
 * and passes the resulting map to parseData; the listener set by loadFromURL is told when the
 * remote load ends.
 */
package com.zalbezo.free;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

public class Setting {

    private static final String TAG = "Setting";

    public enum Source {
        Local,
        Cache,
        Remote,
        NotDef
    }

    public interface SettingListener {
        public void settingLoadCompletion(Setting st);
    }

    public SettingListener delegate = null;

    public Source source = Source.NotDef;
    public String raw = null;

    /**
     * -1 means the value was not found in the loaded document.
     */
    public int rate_first_time = -1;
    public int server_proxy = -1;
    public int firebase_enable = -1;
    public int state_verify = -1;
    public int stop_flag = -1;
    public int update_flag = -1;

    public Setting(Source src) {
        source = src;
    }

    public Setting(Source src, String xml) {
        source = src;
        setData(xml);
    }

    /**
     * A null document leaves every field unchanged; a document that fails to parse is treated as
     * an empty map, so the flags keep their current values.
     */
    public void setData(String xml) {
        if (xml == null) {
            return;
        }

        raw = xml;

        Map<String, Object> root = null;
        if (xml != null) {
            try {
                root = Plist.fromXml(xml);
            } catch (Exception e) {
                Log.e(TAG, "parse plist error: " + e.getMessage());
            }
        }
        if (root == null) {
            root = new HashMap<String, Object>();
        }

        // A value of an unexpected type raises a ClassCastException inside parseData; it is caught
        // here, and the flags parsed before it keep their new values.
        try {
            parseData(root);
        } catch (Exception e) {
            Log.e(TAG, "incomplete plist");
            e.printStackTrace();
        }
    }

    /**
     * Returns at once with all flags still at -1; they are filled in on the main thread when the
     * download completes and the delegate is called.
     */
    public static Setting fromRemote(Context ctx, SettingListener delegate) {
        String setting_url = AppConfig.getServerURL(ctx);
        Setting st = new Setting(Source.Remote);
        st.loadFromURL(setting_url, delegate);
        return st;
    }

    private void loadFromURL(String url, SettingListener delegate) {
        this.delegate = delegate;
        PlistTask task = new PlistTask();
        // On Honeycomb and later the task runs on the shared thread pool, so it can run in
        // parallel with other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            task.execute(url);
        }
    }

    /**
     * Each flag is read from a nested dictionary, for example rate/first_time or msgs/stop, and is
     * written only when both the dictionary and an Integer value are present.
     */
    private void parseData(Map<String, Object> root) {
        Map<String, Object> node;
        Integer tmp;

        node = (Map<String, Object>) root.get("rate");
        if (node != null) {
            tmp = (Integer) node.get("first_time");
            if (tmp != null) {
                rate_first_time = tmp.intValue();
            }
        }

        node = (Map<String, Object>) root.get("server");
        if (node != null) {
            tmp = (Integer) node.get("proxy");
            if (tmp != null) {
                server_proxy = tmp.intValue();
            }
        }

        node = (Map<String, Object>) root.get("state");
        if (node != null) {
            tmp = (Integer) node.get("verify");
            if (tmp != null) {
                state_verify = tmp.intValue();
            }
        }

        node = (Map<String, Object>) root.get("firebase");
        if (node != null) {
            tmp = (Integer) node.get("enable");
            if (tmp != null) {
                firebase_enable = tmp.intValue();
            }
        }

        node = (Map<String, Object>) root.get("msgs");
        if (node != null) {
            tmp = (Integer) node.get("stop");
            if (tmp != null) {
                stop_flag = tmp.intValue();
            }

            tmp = (Integer) node.get("update");
            if (tmp != null) {
                update_flag = tmp.intValue();
            }
        }
    }

    public void dump() {
        Log.d(TAG, "settings from " + source);
        Log.d(TAG, "rate: " + rate_first_time);
        Log.d(TAG, "proxy: " + server_proxy);
        Log.d(TAG, "firebase: " + firebase_enable);
        Log.d(TAG, "verify: " + state_verify);
        Log.d(TAG, "stop: " + stop_flag);
        Log.d(TAG, "update: " + update_flag);
    }

    // Used by fromRemote().
    private class PlistTask extends AsyncTask<String, Void, String> {

        public PlistTask() {
            super();
        }

        @Override
        protected String doInBackground(String... url) {
            // GET request with a 3-second connect timeout; any exception is logged, and the task
            // then returns null.
            Utils.Pair<Integer, String> assoc = null;
            try {
                URL xml_url = new URL(url[0]);
                HttpURLConnection c = (HttpURLConnection) xml_url.openConnection();
                c.setRequestMethod("GET");
                c.setDoInput(true);
                c.setConnectTimeout(3000);
                c.connect();
                assoc = Utils.getConnectionString(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (assoc == null) ? null : assoc.second;
        }

        @Override
        protected void onPostExecute(String result) {
            // With a null result, setData returns at once and the delegate receives null instead
            // of this Setting, so null signals a failed load.
            setData(result);
            if (delegate != null) {
                delegate.settingLoadCompletion(result == null ? null : Setting.this);
            }
        }
    }
}
