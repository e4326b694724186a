package com.brameno.ad.sdk.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A storage place to transfer complex arguments.
 */
public final class ArgumentStore {
    /**
     * Ids are decimal strings counting from "1", so each store call gets a new key.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    private static final Map<String, Object[]> argStore = Collections
            .synchronizedMap(new HashMap<String, Object[]>());

    /**
     * Store Objects. After storing, it returns a key by which the given objects can be
     * retrieved.
     *
     * @param args Arguments to store
     * @return Key for retrieving the saved arguments
     */
    public static String store(Object... args) {
        // getAndIncrement makes each id unique even across threads.
        String id = String.valueOf(idCounter.getAndIncrement());
        argStore.put(id, args);
        return id;
    }

    /**
     * Get the results saved in the storage by key that was returned by {@link #store(Object...)}
     * and remove them from the storage.
     *
     * @param id A key to the arguments
     * @return Objects that were stored in the storage
     */
    public static Object[] retrieve(String id) {
        Object[] args = argStore.get(id);
        argStore.remove(id);
        return args;
    }
}
