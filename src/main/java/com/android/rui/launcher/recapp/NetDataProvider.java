/*
 * Asks the recommendation server whether the local list version is out of date, and turns the JSON
 * reply into NewAppModel objects. getNewAppList sends the current version in an HTTP GET, reads
 * the whole body as UTF-8 text and parses it. The version the server reports is then available
 * from getLatestVersion. Network and JSON errors propagate to the caller, while stream read errors
 * are only logged.
 */
package com.android.rui.launcher.recapp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetDataProvider {
    private static final String TAG = NetDataProvider.class.getSimpleName();
    private static final boolean DEBUG = true;
    private static final String REFRESH = "/rui/refresh?curVersion=";
    private static final int CONNECTION_TIMEOUT = 30000;
    private static final int SO_TIMEOUT = 30000;
    private static final String MESSAGE = "message";
    private static final String NEEDREFRESH = "needRefresh";
    private static final String LATESTVERSION = "latestVersion";
    private static final String APPS = "apps";
    private static final String PACKAGENAME = "packageName";
    private static final String MARKETTYPE = "market";
    private static final String TITLE = "title";
    private static final String ICONURL = "iconUrl";
    private static final String CATEGORY = "category";
    private static final String VERSIONNAME = "versionName";
    private static final String CLASSNAME = "className";
    /**
     * One shared instance. curVersion and latestVersion hold the state of the most recent
     * getNewAppList call.
     */
    private static NetDataProvider dp;
    private String curVersion;
    private String latestVersion;

    public static synchronized NetDataProvider getInstance() {
        if (dp == null) {
            dp = new NetDataProvider();
        }
        return dp;
    }

    public List<NewAppModel> getNewAppList(String curVersion) throws SocketException, ClientProtocolException,
            IOException, JSONException {
        // Records the version sent, so that parseData can report it as the latest when the server
        // declines a refresh.
        this.curVersion = curVersion;
        String jsonData = getJSONData(curVersion);
        return parseData(jsonData);
    }

    /**
     * The recommendation server's base address: the system property rui.server, or the default.
     */
    static String getServer() {
        return System.getProperty("rui.server", "http://203.0.113.10:8080");
    }

    /**
     * Meaningful only after getNewAppList, and null before any call sets it. It keeps its earlier
     * value when needRefresh is absent, or when a refresh is requested without latestVersion.
     */
    public String getLatestVersion() {
        return latestVersion;
    }

    private List<NewAppModel> parseData(String data) throws JSONException {
        List<NewAppModel> list = new ArrayList<NewAppModel>();
        JSONObject result = new JSONObject(data);
        // The message field holds JSON as a string, so it is read with getString and parsed a
        // second time.
        JSONObject messageObj = new JSONObject(result.getString(MESSAGE));
        if (messageObj.has(NEEDREFRESH)) {
            // Only the exact text false stops parsing. latestVersion then equals the version sent,
            // and an empty list is returned.
            if (messageObj.getString(NEEDREFRESH).equals("false")) {
                latestVersion = curVersion;
                return list;
            } else if (messageObj.has(LATESTVERSION)) {
                latestVersion = messageObj.getString(LATESTVERSION);
            }
        }
        // Reached whenever a refresh was not declined, including when needRefresh is absent. The
        // apps field must exist or getString throws JSONException, and each element is again a
        // JSON string parsed on its own.
        JSONArray appsStrList = new JSONArray(result.getString(APPS));
        if (appsStrList.length() > 0) {
            for (int i = 0; i < appsStrList.length(); i++) {
                JSONObject jsonNewAddedApp = new JSONObject(appsStrList.getString(i));
                // Absent keys leave the model's default values. versionName is read as an integer
                // and stored as the app version.
                NewAppModel app = new NewAppModel();
                if (jsonNewAddedApp.has(PACKAGENAME)) {
                    app.packageName = jsonNewAddedApp.getString(PACKAGENAME);
                }
                if (jsonNewAddedApp.has(VERSIONNAME)) {
                    app.version = jsonNewAddedApp.getInt(VERSIONNAME);
                }
                if (jsonNewAddedApp.has(TITLE)) {
                    app.title = jsonNewAddedApp.getString(TITLE);
                }
                if (jsonNewAddedApp.has(ICONURL)) {
                    app.iconUrl = jsonNewAddedApp.getString(ICONURL);
                }
                if (jsonNewAddedApp.has(CLASSNAME)) {
                    app.className = jsonNewAddedApp.getString(CLASSNAME);
                }
                if (jsonNewAddedApp.has(CATEGORY)) {
                    app.category = jsonNewAddedApp.getString(CATEGORY);
                }
                if (jsonNewAddedApp.has(MARKETTYPE)) {
                    app.marketType = jsonNewAddedApp.getInt(MARKETTYPE);
                }
                list.add(app);
                if (DEBUG) {
                    Log.i(TAG, "list size :" + String.valueOf(list.size()) 
                            + "  packageName:" + app.packageName + "  versionName:" + app.version + "  category:" + app.category);
                }
            }
        }
        return list;
    }

    // get data in json text from HTTP get method
    private String getJSONData(String localversion) throws ClientProtocolException, IOException, SocketException {
        String result = "";
        // The local version is appended as-is to the refresh query.
        String url = getServer() + REFRESH + localversion;
        HttpGet httpGet = new HttpGet(url);
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
        HttpClient httpclient = new DefaultHttpClient(httpParams);
        try {
            HttpResponse response = httpclient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            // With no entity the empty string is returned, and parseData then rejects it with a
            // JSONException.
            if (entity != null) {
                InputStream instream = entity.getContent();
                result = convertStreamToString(instream);
            }
        } finally {
            // Shutting down the connection manager in finally frees the connection even when
            // execute throws. The body has already been read by this point.
            httpclient.getConnectionManager().shutdown();
        }

        return result;
    }

    private String convertStreamToString(InputStream is) {
        String line = null;
        BufferedReader reader = null;
        try {
            // UTF-8 is always available on the platform, so the catch is not expected to run; a
            // null reader would give an empty string.
            reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 1024 * 512);
        } catch (UnsupportedEncodingException e1) {
            Log.d("JSONProvier", e1.getLocalizedMessage(), e1);
        }
        StringBuilder sb = new StringBuilder();
        try {
            if (reader != null) {
                line = reader.readLine();
                while (line != null) {
                    // Every line, including the last, gets a newline appended, which JSON parsing
                    // treats as whitespace.
                    sb.append(line + "\n");
                    line = reader.readLine();
                }
            }
        } catch (IOException e) {
            // A read error is only logged, so the text read up to that point is returned.
            Log.d("JSONProvier", e.getLocalizedMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.d("JSONProvier", e.getLocalizedMessage(), e);
                }
            }
        }

        return sb.toString();
    }
}
