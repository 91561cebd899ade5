/*
 * Contract through which CmWorkManager forwards analytics events and log messages.
 */
package cmwm;

import java.util.HashMap;

public interface CmwmCallback {
    void reportEvent(HashMap<String, Object> event);

    void logMessage(String tag, String msg);
}
