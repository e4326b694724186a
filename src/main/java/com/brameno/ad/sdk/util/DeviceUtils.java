/*
 * Gathers static helpers that read network, screen and activity state from an Android Context,
 * build a device id, encode and parse strings, and keep string preferences in the private
 * "SdkLitePref" file. isBlank is the shared guard that urlEncode, toJsonObject and capitalize use
 * to map null, whitespace or the text "null" to an empty or null result, and getDeviceId relies on
 * md5. Several helpers cast the Context to Activity, so callers must pass an Activity there. No
 * method here reads or writes the three public static strings.
 */
package com.brameno.ad.sdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for device, network, preference, string and screen related operations.
 */
public final class DeviceUtils {

    public static String sessionId;
    public static String userAgent;
    public static String screenInfo;


    /**
     * Returns "wifi" whenever the Wi-Fi adapter is on, even without a connection; otherwise "3G",
     * raised to "4G" only for an active WiMAX network. Null comes back only if the Wi-Fi lookup
     * throws before a type is set.
     */
    public static String getNetworkType(Context mContext) {
        String networkType = null;
        try {
            WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
                networkType = "wifi";
            } else {
                networkType = "3G";

                ConnectivityManager cm =
                        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo nInfo = cm.getActiveNetworkInfo();

                // With no active network, getActiveNetworkInfo returns null and the check below
                // throws; this catch logs it and the result stays "3G".
                try {
                    if (nInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                        networkType = "4G";
                    }
                } catch (Exception e) {
                    AdLog.logMessage("NetworkConnectivity %s", e.getMessage());
                }
            }
        } catch (Exception e) {
            AdLog.logMessage("NetworkConnectivity %s", e.getMessage());
        }

        return networkType;
    }

    /**
     * A null or blank ANDROID_ID becomes "emulator"; an id equal to emulatorAndroidId gets "_"
     * plus the MD5 hex of the Wi-Fi MAC when that hash exists; any other id is returned as read,
     * so the result is never null.
     */
    public static String getDeviceId(Context context) {
        String androidId = null;

        try {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // a missing id falls back to "emulator" below
        }

        final String emulatorAndroidId = "9774d56d682e549c";
        if (androidId == null || androidId.trim().length() == 0) {
            androidId = "emulator";
        } else if (androidId.equalsIgnoreCase(emulatorAndroidId)) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wm != null) {
                WifiInfo wInfo = wm.getConnectionInfo();
                // md5 gives null for a null or blank MAC, which leaves the id without a suffix.
                String mac = md5(wInfo.getMacAddress());
                if (mac != null && mac.trim().length() > 0) {
                    androidId = String.format("%s_%s", androidId, mac);
                }
            }
        }
        return String.format("%s", androidId);
    }

    /**
     * Hashes the default-charset bytes with MD5 and writes each of the 16 digest bytes as two
     * lowercase hex digits, giving 32 characters; blank input or any failure yields null.
     */
    private static String md5(String s) {
        if (s == null || s.trim().length() <= 0) {
            return null;
        }
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest)
                hexString.append(String.format("%02x", b));
            return hexString.toString();

        } catch (Throwable th) {
            Log.w("BrameNoAd", AdLog.format("Error while using MD5 algorithm"), th);
        }
        return null;
    }

    /**
     * Also true for the text "null", as a JSON null reads; "nullable" is not blank.
     */
    public static boolean isBlank(String str) {
        // Trimming first makes "  null  " blank too, while "Null" is not, since equals is
        // case-sensitive.
        return str == null || str.trim().length() == 0 || str.trim().equals("null");
    }

    /**
     * Blank input or an encoding failure gives ""; otherwise spaces become "%20" instead of "+",
     * so "a b&c" becomes "a%20b%26c", while a literal plus stays "%2B".
     */
    public static String urlEncode(String url) {
        String encodedUrl = "";
        try {
            if (!isBlank(url)) {
                encodedUrl = URLEncoder.encode(url, "UTF-8");
                encodedUrl = encodedUrl.replace("+", "%20");
            }
        } catch (UnsupportedEncodingException e) {
            AdLog.logError(e, "Failed to encode %s", url);
        }

        return encodedUrl;
    }

    /**
     * Returns null for blank text, including "null", and for text that is not a JSON object; the
     * parse error is only printed.
     */
    public static JSONObject toJsonObject(String content) {
        JSONObject tmp = null;
        try {
            if (!DeviceUtils.isBlank(content)) {
                tmp = new JSONObject(content);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tmp;
    }

    /**
     * commit writes synchronously and its success flag is ignored; loadPref reads the same file
     * and gives "" for a missing key.
     */
    public static void savePref(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("SdkLitePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String loadPref(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("SdkLitePref", Context.MODE_PRIVATE);
        return settings.getString(key, "");
    }


    /**
     * Joins lines without their breaks, so "a\nb" yields "ab"; a read error returns what was read
     * so far. The readers are not closed, so closing the stream stays with the caller.
     */
    public static String readStream(InputStream inputStream) {
        try {
            InputStreamReader iReader = new InputStreamReader(inputStream);
            StringBuilder sBuilder = new StringBuilder();
            BufferedReader reader = new BufferedReader(iReader);

            String line;
            try {
                line = reader.readLine();
                while (line != null) {
                    sBuilder.append(line);
                    line = reader.readLine();
                }
                return sBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return sBuilder.toString();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
            AdLog.logMessage(" ==================convertStreamToString ======= " + inputStream);
            return "";
        }
    }


    /**
     * The cast throws unless the context is an Activity; the size is what Display.getSize reports,
     * in pixels.
     */
    public static Point getScreenSize(Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    /**
     * True as soon as any network is CONNECTED, without checking internet access; a missing
     * ConnectivityManager gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean networkConnected = false;

        // before API level 21 (Android 5.0) the network info list is used
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager conMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (conMgr == null) return false;

            NetworkInfo[] info = conMgr.getAllNetworkInfo();
            if (info == null) return false;

            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } else {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // API level 21 or greater
            if (connectivityManager == null) return false;

            Network[] allNetworks = connectivityManager.getAllNetworks();
            for (int i = 0; i < allNetworks.length; i++) {
                // getNetworkInfo can return null for a network that has gone away, hence the null
                // check.
                NetworkInfo networkInf = connectivityManager.getNetworkInfo(allNetworks[i]);
                if (networkInf != null && networkInf.getState().equals(NetworkInfo.State.CONNECTED)) {
                    networkConnected = true;
                    break;
                }
            }
        }

        return networkConnected;
    }

    public static void disableWebDebugging() {
        // setWebContentsDebuggingEnabled exists only from API 19, and it affects every WebView in
        // the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
    }

    /**
     * Upper-cases only the first character, so "hello" becomes "Hello"; blank input, including
     * "null", gives "".
     */
    public static String capitalize(final String str) {
        if (isBlank(str)) {
            return "";
        }

        final char[] buffer = str.toCharArray();
        final char firstChar = buffer[0];

        if (Character.isUpperCase(firstChar)) {
            return str;
        }

        buffer[0] = Character.toUpperCase(firstChar);

        return new String(buffer);
    }

    public static String getOrientationName(Context context) {
        // Any value other than portrait, including undefined, gives "landscape".
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? "portrait" : "landscape";
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates: 10 dp at 480 dpi is 30 px, and
     * 1.5 dp at 240 dpi gives 2.25, so 2.
     */
    public static int dpToPx(float dp, Context context) {
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);

        return (int) px;
    }

    /**
     * Gives the orientation declared for the activity, or SCREEN_ORIENTATION_UNSPECIFIED when its
     * info cannot be found.
     */
    public static int getScreenOrientation(Activity activity) {
        ActivityInfo actInfo = getActivityInfo(activity);
        if (actInfo != null) {
            return actInfo.screenOrientation;
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * A NameNotFoundException is swallowed and yields null.
     */
    public static ActivityInfo getActivityInfo(Activity activity) {
        ActivityInfo returnInfo = null;
        try {
            returnInfo = activity.getPackageManager().
                    getActivityInfo(new ComponentName(activity, activity.getClass()), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return returnInfo;
    }

    /**
     * Only exact lowercase "landscape" or "portrait" match; null, "Landscape" or anything else
     * gives NONE.
     */
    public static Orientation parseOrientation(String orientation) {
        Orientation value = Orientation.NONE;

        if ("landscape".equals(orientation)) {
            value = Orientation.LANDSCAPE;
        } else if ("portrait".equals(orientation)) {
            value = Orientation.PORTRAIT;
        }

        return value;
    }

    /**
     * A non-Activity context makes the cast throw; a null context passes the cast and is skipped.
     */
    public static void setOrientation(Context context, int requestedOrientation) {
        Activity activity = (Activity) context;
        if (activity != null) {
            activity.setRequestedOrientation(requestedOrientation);
        }
    }
}
