package com.brameno.ad.sdk.util;

import android.util.Log;

/**
 * Logging functionality with String.format support.
 */
public final class AdLog {

    /**
     * Logs an error message using Android's Log.e.
     *
     * @param message A message with optional format arguments
     * @param args    Arguments of the format
     */
    public static void logMessage(String message, Object... args) {
        Log.e("BrameNoAd", format(message, args));
    }

    /**
     * Logs an error message together with the given throwable using Android's Log.e.
     *
     * @param error   An error instance to log stack trace
     * @param message A message with optional format arguments
     * @param args    Arguments of the format
     */
    public static void logError(Throwable error, String message, Object... args) {
        String output = format(message, args);

        Log.e("BrameNoAd", output, error);
    }

    /**
     * With no arguments the message is returned as is, so a '%' in it is not parsed.
     */
    static String format(final String message, final Object... args) {
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            // An invalid pattern or mismatched arguments fall back to the raw message instead of
            // throwing.
            return String.format(message, args);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return message;
    }
}
