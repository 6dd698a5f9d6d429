/*
 * Maps upper-case two-letter country codes to flag drawables, and falls back to the auto icon for
 * a null, empty or unknown code.
 */
package com.zalrinex.vpn.ads;

import android.text.TextUtils;

import com.zalrinex.vpn.free.R;

import java.util.HashMap;
import java.util.Map;

public class CountryFlags {

    /**
     * Filled once by the static block when the class loads, and only read after that.
     */
    private static Map<String, Integer> countryFlags = new HashMap<>();

    static {
        countryFlags.put("US", R.drawable.icon_node_us);
        countryFlags.put("CA", R.drawable.icon_node_ca);
        countryFlags.put("GB", R.drawable.icon_node_gb);
        countryFlags.put("FR", R.drawable.icon_node_fr);
        countryFlags.put("DE", R.drawable.icon_node_de);
        countryFlags.put("RU", R.drawable.icon_node_ru);
        countryFlags.put("NL", R.drawable.icon_node_nl);
        countryFlags.put("PL", R.drawable.icon_node_pl);
        countryFlags.put("SG", R.drawable.icon_node_sg);
        countryFlags.put("IN", R.drawable.icon_node_in);
        countryFlags.put("AU", R.drawable.icon_node_au);
        countryFlags.put("JP", R.drawable.icon_node_jp);
        countryFlags.put("KR", R.drawable.icon_node_kr);
        countryFlags.put("HK", R.drawable.icon_node_hk);
    }

    public static int getFlagResource(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) return R.drawable.icon_node_auto;
        // The lookup is case-sensitive, so "us" misses and gets the auto icon. Checking
        // containsKey first stops get from returning null into the int unboxing.
        if (countryFlags.containsKey(countryCode)) {
            return countryFlags.get(countryCode);
        }
        return R.drawable.icon_node_auto;
    }
}
