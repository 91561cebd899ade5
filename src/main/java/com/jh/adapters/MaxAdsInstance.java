/*
 * Process-wide registry of MaxAds wrappers held in a static concurrent map under string keys.
 * MaxAds removes its own entry on a failed load or timeout. Calls with a null or empty key are
 * ignored; get then returns null.
 */
package com.jh.adapters;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class MaxAdsInstance {
    private static final ConcurrentHashMap<String, MaxAds> maxAdsConcurrentHashMap = new ConcurrentHashMap<>();

    public static MaxAds getMaxAds(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return maxAdsConcurrentHashMap.get(key);
    }

    public static void putMaxAds(String key, MaxAds maxAds) {
        // A null wrapper is ignored, and ConcurrentHashMap cannot hold null values anyway. Putting
        // under an existing key replaces the previous wrapper.
        if (TextUtils.isEmpty(key) || maxAds == null) {
            return;
        }
        maxAdsConcurrentHashMap.put(key, maxAds);
    }

    public static void removeMaxAds(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        maxAdsConcurrentHashMap.remove(key);
    }
}
