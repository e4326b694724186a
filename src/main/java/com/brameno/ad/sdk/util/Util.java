/*
 * Collects static helpers for the ad SDK: reading network type and connectivity, a device
 * identifier, carrier, device name, language, type and orientation; turning strings into
 * URL-encoded text, JSON or booleans; storing settings as strings in one private
 * shared-preferences file; and handling activity orientation and web view teardown. Screen size
 * and user agent sit in public static fields that nothing here assigns, and the size getters
 * return "0" while those fields are unset. Many helpers catch failures, log them through AdLog and
 * return a fallback such as an empty string, null, false or zero.
 */
package com.brameno.ad.sdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.brameno.ad.sdk.RhythmVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    /**
     * Nothing in this class assigns it; getScreenHeight returns "0" while it is still null.
     */
    public static String screenHeight = null;
    public static String screenWidth = null;
    public static String userAgent = null;

    public static String getScreenHeight() {
        if (screenHeight != null) {
            return screenHeight;
        } else {
            return "0";
        }
    }

    public static String getScreenWidth() {
        if (screenWidth != null) {
            return screenWidth;
        } else {
            return "0";
        }
    }

    /**
     * Returns one of "wifi", "4G" or "3G"; "3G" is the default when no connected Wi-Fi or WiMAX
     * network is found or the connectivity service cannot be obtained.
     */
    public static String getNetworkType(Context context) {
        String link_type = "3G";
        ConnectivityManager cm = null;
        try {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            AdLog.logMessage("NetworkConnectivity 1: %s", e.getMessage());
        }
        if (null == cm) {
            return "3G";
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A connected Wi-Fi network wins and ends the scan; a connected WiMAX network sets
                // 4G but the loop keeps looking, so a device with both reports wifi.
                for (Network net : cm.getAllNetworks()) {
                    NetworkInfo information = cm.getNetworkInfo(net);
                    if (information.getType() == ConnectivityManager.TYPE_WIFI && information.isConnected()) {
                        link_type = "wifi";
                        break;
                    } else if (information.getType() == ConnectivityManager.TYPE_WIMAX && information.isConnected()) {
                        link_type = "4G";
                    }
                }
                AdLog.logMessage("NetworkType 1: %s", link_type);
            } else {
                // Applies the same rule to the older per-network info list on releases before
                // Lollipop.
                for (NetworkInfo info : cm.getAllNetworkInfo()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                        link_type = "wifi";
                        break;
                    } else if (info.getType() == ConnectivityManager.TYPE_WIMAX && info.isConnected()) {
                        link_type = "4G";
                    }
                }
                AdLog.logMessage("NetworkType 3: %s", link_type);
            }
        } catch (Exception e) {
            AdLog.logMessage("NetworkConnectivity 2: %s", e.getMessage());
            // When the scan throws, the active network's type decides instead; if that lookup also
            // throws, whatever label the scan had already set, such as 4G, is returned.
            try {
                int networkType = cm.getActiveNetworkInfo().getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    link_type = "wifi";
                } else if (networkType == ConnectivityManager.TYPE_WIMAX) {
                    link_type = "4G";
                } else {
                    link_type = "3G";
                }
            } catch (Exception ex) {
                AdLog.logMessage("NetworkConnectivity 3: %s", ex.getMessage());
            }
            AdLog.logMessage("NetworkType 2: %s", link_type);
        }
        return link_type;
    }

    /**
     * Returns the Android ID, or "emulator" when the ID is null, blank or cannot be read.
     */
    public static String getUdid(Context context) {
        String udid = null;
        try {
            udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            AdLog.logError(e, "error getting udid");
        }

        // Valid UDID
        if (udid != null && udid.trim().length() != 0) {
            // this fixed android_id is extended with a digest of the MAC address
            if (udid.equalsIgnoreCase("9774d56d682e549c")) {
                // If the Wi-Fi service is missing, the MAC is null or blank, or any step throws,
                // the bare ID comes back without a suffix, so the result is either id or
                // id_digest.
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    try {
                        String macAddress = createMD5Digest(wm.getConnectionInfo().getMacAddress());
                        if (macAddress != null && macAddress.trim().length() != 0) {
                            udid = String.format("%s_%s", udid, macAddress);
                        }
                    } catch (Exception ex) {
                        AdLog.logMessage("getUdid ex: " + ex);
                    }
                }
            }
        } else {
            udid = "emulator";
        }

        return String.format("%s", udid);
    }

    /**
     * Returns the lowercase hex MD5 of the text's bytes in the platform default charset, which is
     * 32 characters for the 16 digest bytes; null or blank input returns null, and so does a
     * failed digest.
     */
    private static String createMD5Digest(String text) {
        if (text != null && text.trim().length() > 0) {
            try {
                // MD5
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(text.getBytes());
                byte[] messageDigest = md5.digest();
                StringBuilder hexString = new StringBuilder();
                for (byte aMessageDigest : messageDigest) {
                    // On a Byte argument, %02x prints exactly two lowercase digits even when the
                    // byte is negative, e.g. -1 becomes ff and 10 becomes 0a.
                    hexString.append(String.format("%02x", aMessageDigest));
                }
                return hexString.toString();
            } catch (Throwable t) {
                AdLog.logError(t, "Error while using MD5 algorithm");
            }
        }

        return null;
    }

    /**
     * Treats null, whitespace-only text and the exact text "null" as empty; the check is
     * case-sensitive, so "NULL" counts as a real value.
     */
    public static boolean isNull(String str) {
        boolean retValue = false;
        try {
            if (str == null || str.trim().length() == 0 || str.equals("null")) {
                retValue = true;
            }
        } catch (Exception ex) {
            AdLog.logMessage("Failed to determine if string is null");
            retValue = true;
        }
        return retValue;
    }

    /**
     * Returns "" for anything isNull rejects, including the text "null"; otherwise it form-encodes
     * in UTF-8 and turns spaces into %20. A literal plus sign is already %2B at that point, so "a
     * b+c" becomes a%20b%2Bc.
     */
    public static String urlEncode(String s) {
        String retValue = "";
        if (!isNull(s)) {
            try {
                retValue = URLEncoder.encode(s, "UTF-8");
                // Replace '+' for Space with '%20'
                retValue = retValue.replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                AdLog.logError(e, "Failed to encode %s", s);
                retValue = "";
            }
        }
        return retValue;
    }

    /**
     * Returns null both for empty-like input and for text that is not a JSON object, so callers
     * must check for null.
     */
    public static JSONObject getJsonObjectFromString(String response) {
        JSONObject jsonObject = null;
        try {
            if (!isNull(response)) {
                jsonObject = new JSONObject(response);
            }
        } catch (JSONException e) {
            AdLog.logMessage("getJsonObjectFromString JSONException: " + e);
        }
        return jsonObject;
    }

    /**
     * The three preference helpers share the private file "SdkLitePref"; commit blocks until the
     * write finishes, so the value is stored by the time this returns.
     */
    public static void writeToSharedPref(Context ctx, String key, String value) {
        SharedPreferences sharePref = ctx.getSharedPreferences("SdkLitePref", Context.MODE_PRIVATE);
        // Put it in Editor
        SharedPreferences.Editor prefsEditor = sharePref.edit();
        prefsEditor.putString(key, value);
        // Commit the edits!
        prefsEditor.commit();
    }

    public static String readFromSharedPref(Context ctx, String key) {
        SharedPreferences sharePref = ctx.getSharedPreferences("SdkLitePref", Context.MODE_PRIVATE);
        // A key that is missing reads as an empty string.
        return sharePref.getString(key, "");
    }

    /**
     * Missing, blank, "null" and non-numeric values all read as 0.0, so a stored zero cannot be
     * told apart from a missing value.
     */
    public static double readDoubleFromSharedPref(Context ctx, String key) {
        double retValue = 0.0;
        SharedPreferences sharePref = ctx.getSharedPreferences("SdkLitePref", Context.MODE_PRIVATE);
        String strValue = sharePref.getString(key, "");
        if (!isNull(strValue)) {
            try {
                retValue = Double.parseDouble(strValue);
            } catch (NumberFormatException ex) {
                AdLog.logMessage("NumberFormatException: " + ex);
            }
        }
        return retValue;
    }

    /**
     * Decodes with the platform default charset and joins lines with no separator, so "a\nb"
     * returns "ab"; if a read error occurs, the text read up to that point is returned.
     */
    public static String convertStreamToString(InputStream inputStream) {
        String line = "";
        try {
            // (1) Need InputStreamReader to get a valid stream first
            InputStreamReader inReader = new InputStreamReader(inputStream);
            // (2) Need StringBuilder to build the result string
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(inReader);
            try {
                line = br.readLine();
                while (line != null) {
                    sb.append(line);
                    line = br.readLine();
                }
            } catch (IOException e) {
                AdLog.logMessage("convertStreamToString IOException: " + e);
            }
            return sb.toString();
        }catch (NoSuchElementException e) {
            AdLog.logMessage(" ==================convertStreamToString ======= " + inputStream);
            return "";
        }
    }

    /**
     * Returns null only when the context has no Resources.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        Resources mainResources = context.getResources();
        DisplayMetrics metrics = null;
        if (null != mainResources) {
            metrics = mainResources.getDisplayMetrics();
        }
        return metrics;
    }

    /**
     * Casts the context to Activity, so an application or service context throws
     * ClassCastException.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager wm = ((android.app.Activity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Returns true as soon as any network of any type reports CONNECTED; it returns false when
     * none do or when the connectivity service is missing.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
                if (networkInfos != null) {
                    for (int i = 0; i < networkInfos.length; i++) {
                        if (networkInfos[i] != null &&
                                networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        } else {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = cm.getAllNetworks();
                if (networks != null) {
                    for (int i = 0; i < networks.length; i++) {
                        Network network = networks[i];
                        if (network != null) {
                            NetworkInfo info = cm.getNetworkInfo(network);
                            if (info != null) {
                                if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns "" when the telephony service is missing or the lookup throws; otherwise it returns
     * the operator name exactly as the manager reports it.
     */
    public static String getCarrierName(Context context) {
        String retValue = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != manager) {
                retValue = manager.getNetworkOperatorName();
            }
        } catch (Exception ex) {
            AdLog.logMessage("getCarrierName ex:", ex);
            retValue = "";
        }
        return retValue;
    }

    /**
     * Web-contents debugging follows RhythmVersion.DEBUG, so on supported releases it is turned
     * off, not just left as it was, when DEBUG is false.
     */
    public static void enableChromeDebugging() {

        // Enable Chrome Remote Debugging for API 19 (Android 4.4) or above

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(RhythmVersion.DEBUG);
        }
    }

    /**
     * Avoids repeating the maker when the model already starts with it: maker "acme" with model
     * "X1" gives "Acme X1", and model "acme X1" also gives "Acme X1". The prefix check is
     * case-sensitive.
     */
    public static String getDeviceName() {
        String retVal = "";
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                retVal = capitalize(model);
            } else {
                retVal = capitalize(manufacturer) + " " + model;
            }
        } catch (Exception ex) {
            AdLog.logMessage("getDeviceName ex:", ex);
            retVal = "";
        }
        return retVal;
    }

    public static String getDeviceLanguage() {
        String retVal = "";
        try {
            Locale locale = Locale.getDefault();
            // Uses the Locale.toString form, e.g. en_US.
            retVal = locale.toString();
        } catch (Exception ex) {
            AdLog.logMessage("getDeviceLanguage ex:", ex);
            retVal = "";
        }
        return retVal;
    }

    /**
     * Uppercases only the first character and leaves the rest as it is; returns "" for anything
     * isNull rejects, including the text "null".
     */
    private static String capitalize(String s) {
        String retValue = "";
        if (!isNull(s)) {
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                retValue = s;
            } else {
                retValue = Character.toUpperCase(first) + s.substring(1);
            }
        }
        return retValue;
    }

    public static String getDeviceType(Context context) {
        String retValue = "";
        try {
            // Layout size of SCREENLAYOUT_SIZE_LARGE (0x00000003) and above: tablet, else phone
            Configuration config = context.getResources().getConfiguration();
            // Masking keeps only the size bits, because the other flags packed into screenLayout
            // would otherwise change the comparison below.
            int screenLayoutSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
            retValue = (screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? "tablet" : "phone";
        } catch (Exception ex) {
            AdLog.logMessage("getDeviceType ex:", ex);
            retValue = "";
        }
        return retValue;
    }

    public static String getOrientation(Context context) {
        String retValue = "";
        try {
            // Any value other than portrait, including square or undefined, is reported as
            // landscape.
            retValue = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait"
                    : "landscape";
        } catch (Exception ex) {
            AdLog.logMessage("getOrientation ex:", ex);
            retValue = "";
        }
        return retValue;
    }

    /**
     * Scales by densityDpi/160 and truncates toward zero, e.g. 10.5 dp at 240 dpi gives 15.75,
     * which becomes 15 px, and 3 dp at 120 dpi gives 2 px.
     */
    public static int convertDpToPixels(float dp, Context context) {
        int px;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float fpixels = metrics.densityDpi / 160f;
        px = (int) (dp * fpixels);
        return px;
    }

    /**
     * Looks up the manifest entry for the activity's runtime class; returns null if the package
     * manager cannot find it.
     */
    public static ActivityInfo getActivityInfo(Activity activity) {
        ActivityInfo activityInfo = null;
        try {
            activityInfo = activity.getPackageManager().getActivityInfo(new ComponentName(activity, activity.getClass()), 0);
        } catch (PackageManager.NameNotFoundException e) {
            AdLog.logMessage("================PackageManager.NameNotFoundException " );
        }
        return activityInfo;
    }

    /**
     * Reads the orientation declared for the activity class, not one set at run time through
     * setRequestedOrientation.
     */
    public static int getActivityOrientation(Activity activity) {
        ActivityInfo activityInfo = getActivityInfo(activity);
        // A missing entry reads the same as no declared orientation.
        int retValue = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (activityInfo != null) {
            retValue = activityInfo.screenOrientation;
        }
        return retValue;
    }

    /**
     * The match is exact and case-sensitive, so null, "Landscape" or any other text maps to NONE.
     */
    public static MraidOrientation parseOrientation(final String strOrientation) {
        MraidOrientation retValue = MraidOrientation.NONE;
        if ("landscape".equals(strOrientation)) {
            retValue = MraidOrientation.LANDSCAPE;
        } else if ("portrait".equals(strOrientation)) {
            retValue = MraidOrientation.PORTRAIT;
        }
        return retValue;
    }

    /**
     * Expects an Activity context, because the cast throws for any other kind; a null context
     * skips the call. The value is an ActivityInfo constant such as MraidOrientation's
     * mActivityInfoOrientation.
     */
    public static void lockActivityOrientation(Context context, int lockOrientation) {
        Activity currentActivity = (Activity) context;
        if (null != currentActivity) {
            currentActivity.setRequestedOrientation(lockOrientation);
        }
    }

    /**
     * "yes" and "1" in any case are true; any other text is true only if it is "true" ignoring
     * case, so "no", "0", "on" and null all give false.
     */
    public static boolean parseBooleanValue(String stringValue) {
        if (stringValue == null) {
            return false;
        }
        // Ignore case when comparing values
        if ((0 == stringValue.compareToIgnoreCase("yes")) || (0 == stringValue.compareToIgnoreCase("1"))) {
            return true;
        }
        boolean retValue = false;
        try {
            retValue = Boolean.parseBoolean(stringValue);
        } catch (Exception ex) {
            AdLog.logMessage("parseBoolean Exception " + ex);
        }
        return retValue;
    }

    /**
     * Clears history and the cache including disk files, swaps the page for about:blank and
     * removes child views before destroy; the web view cannot be used after this call.
     */
    public static void cleanWebView(WebView webView) {
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.freeMemory();
            }
            webView.destroy();
        }
    }

    /**
     * Returns false for a null object, a missing key, a JSON null value or a non-array value such
     * as a string or a nested object.
     */
    public static boolean jsonHasArray(JSONObject jsonObject, String key) {
        // Checks json object has array
        try {
            if (jsonObject != null && jsonObject.has(key)
                    && jsonObject.get(key) instanceof JSONArray) {
                return true;
            }
        } catch ( JSONException ex ) {
            AdLog.logMessage("jsonHasArray json exception: " + ex);
        } catch ( Exception ex ) {
            AdLog.logMessage("jsonHasArray exception: " + ex);
        }
        return false;
    }
}
