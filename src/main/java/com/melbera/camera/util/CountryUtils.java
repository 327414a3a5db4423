/*
 * Works out a lowercase two-letter country code, preferring the SIM card's country ISO and falling
 * back to the default locale's country. The answer is stored in a static field once the SIM has
 * given a usable signal.
 */
package com.melbera.camera.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ox.component.AppContext;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CountryUtils {
    private static String countryCode;
    private static Boolean simChecked = null;

    public static String getCountryCode() {
        // Once cached, the code is returned unchanged for the rest of the process.
        if (countryCode == null) {
            Context c = AppContext.getContext();
            if (null != c) {
                TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != tm) {
                    boolean simReady = TelephonyManager.SIM_STATE_READY == tm.getSimState();
                    String simCountry = tm.getSimCountryIso();
                    if (!TextUtils.isEmpty(simCountry)) {
                        String lc = simCountry.toLowerCase();
                        String patternString = "^[a-z]{2}$";
                        Pattern pattern = Pattern.compile(patternString);
                        Matcher matcher = pattern.matcher(lc);
                        // The SIM value is accepted only if it is exactly two lowercase letters,
                        // e.g. "US" becomes "us" and passes, while "usa" fails.
                        if (matcher.matches()) {
                            return countryCode = lc;
                        }
                        // A non-empty but malformed SIM value still fixes the cache, using the
                        // locale country instead.
                        return countryCode = Locale.getDefault().getCountry().toLowerCase();
                    }
                    // With no SIM country but a ready SIM, the locale answer is treated as final
                    // and cached.
                    if (simReady) {
                        return countryCode = Locale.getDefault().getCountry().toLowerCase();
                    }
                }
            }
            // Without a context, a TelephonyManager or a usable SIM, the locale country is
            // returned uncached, so the next call checks the SIM again.
            return Locale.getDefault().getCountry().toLowerCase();
        }
        return countryCode;
    }
}
