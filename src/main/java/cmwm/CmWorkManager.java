/*
 * Static holder for an enabled flag, a callback and a per-run sampling decision made in init.
 * Events and log lines are dropped until init supplies a callback.
 */
package cmwm;

import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Random;

@RestrictTo({RestrictTo.Scope.LIBRARY})
public class CmWorkManager {
    private static CmwmCallback callback;

    public static boolean enabled = false;
    // Set only when init samples this run, so otherwise it keeps its earlier value.
    public static long startTime = 0;
    public static boolean sampled = false;


    public static void reportEvent(HashMap<String, Object> event) {
        if (callback != null) {
            callback.reportEvent(event);
        }
    }

    private static int parseSamplingRate(String string, int def) {
        if (!TextUtils.isEmpty(string)) {
            try {
                // The rate is rounded up. For example, "2.3" gives ceil 3.0, which becomes 3. Text
                // that cannot be parsed keeps def.
                def = (int) Math.ceil(Double.parseDouble(string));
            } catch (Exception e) {
            }
        }
        return def;
    }

    public static void init(boolean enable, String samplingRate, CmwmCallback callbackRef) {
        enabled = enable;
        callback = callbackRef;
        log("初始化CMWorkManager, samplingRate:" + samplingRate);
        boolean sample = shouldSample(samplingRate);
        if (sample) {
            startTime = System.currentTimeMillis();
            log("命中采样率");
        }
        sampled = sample;
    }

    public static void log(String msg) {
        if (callback != null) {
            callback.logMessage("cmwm-", msg);
        }
    }

    private static boolean shouldSample(String samplingRate) {
        int rate = parseSamplingRate(samplingRate, 0);
        // A rate of N samples about one run in N, and rate 1 always samples. A rate of 0 or below
        // never samples, and the check avoids nextInt throwing on a non-positive bound.
        return rate > 0 && new Random().nextInt(rate) == 0;
    }
}
