/*
 * Passes argument arrays between activities through one process-wide synchronized map: putParams
 * stores them under a new counter-based key and getParams returns them once and removes the entry.
 */
package com.brameno.ad.sdk.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ActivityIPCHelper {
  private final static AtomicInteger keygen = new AtomicInteger(1);
  private final static Map<String, Object[]> registry = Collections.synchronizedMap(new HashMap<String, Object[]>());

  public static String putParams(Object... params) {
    // Keys are the counter values as text, starting at "1", then "2", "3" and so on; a key that is
    // unknown or already read returns null from getParams.
    final String ipcKey = String.valueOf(keygen.getAndIncrement());
    registry.put(ipcKey, params);
    return ipcKey;
  }

  public static Object[] getParams(String ipcKey) {
    Object[] params = registry.get(ipcKey);
    registry.remove(ipcKey);
    return params;
  }

}
