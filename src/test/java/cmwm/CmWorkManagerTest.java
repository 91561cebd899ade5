/*
 * Checks the static CmWorkManager through its public fields. init is expected to set enabled,
 * sampled and startTime from its flag and rate string, and to route reportEvent and log through
 * the given callback. Each test calls init first because the static fields carry over between
 * tests.
 */
package cmwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmWorkManagerTest {

    /**
     * Keeps each event as passed and each log line as tag joined directly to message, so tag cmwm-
     * and message hello are stored as cmwm-hello.
     */
    private static class RecordingCallback implements CmwmCallback {
        final List<HashMap<String, Object>> events = new ArrayList<>();
        final List<String> messages = new ArrayList<>();

        @Override
        public void reportEvent(HashMap<String, Object> event) {
            events.add(event);
        }

        @Override
        public void logMessage(String tag, String msg) {
            messages.add(tag + msg);
        }
    }

    @Test
    public void initWithRateOneSamplesAndLogsThroughTheCallback() {
        RecordingCallback callback = new RecordingCallback();
        // Read before init so the startTime check holds however quickly init runs.
        long before = System.currentTimeMillis();

        CmWorkManager.init(true, "1", callback);

        assertTrue(CmWorkManager.enabled);
        assertTrue(CmWorkManager.sampled);
        assertTrue(CmWorkManager.startTime >= before);
        // init itself is expected to log at least once, each line carrying the cmwm- tag.
        assertFalse(callback.messages.isEmpty());
        for (String message : callback.messages) {
            assertTrue(message, message.startsWith("cmwm-"));
        }
    }

    @Test
    public void samplingRateRules() {
        // A rate of 0.5 still samples, while enabled follows the first argument on its own.
        CmWorkManager.init(false, "0.5", new RecordingCallback());
        assertTrue("a fractional rate is rounded up to 1", CmWorkManager.sampled);
        assertFalse(CmWorkManager.enabled);

        for (String rate : new String[] {"", "not a number", "0"}) {
            // Preset to 42 so the check below shows an unsampled init leaves startTime untouched.
            CmWorkManager.startTime = 42;
            CmWorkManager.init(true, rate, new RecordingCallback());
            assertFalse("rate \"" + rate + "\" never samples", CmWorkManager.sampled);
            assertEquals(42, CmWorkManager.startTime);
        }
    }

    @Test
    public void reportEventAndLogReachTheCallback() {
        RecordingCallback callback = new RecordingCallback();
        CmWorkManager.init(true, "0", callback);
        // Drops what init logged so only the log call below is counted.
        callback.messages.clear();
        HashMap<String, Object> event = new HashMap<>();
        event.put("name", "start");

        CmWorkManager.reportEvent(event);
        CmWorkManager.log("hello");

        assertEquals(1, callback.events.size());
        assertSame(event, callback.events.get(0));
        assertEquals(List.of("cmwm-hello"), callback.messages);
    }

    @Test
    public void withoutACallbackEventsAndLogsAreDropped() {
        // No assertions: the test passes as long as these calls with a null callback throw
        // nothing.
        CmWorkManager.init(true, "1", null);

        CmWorkManager.reportEvent(new HashMap<>());
        CmWorkManager.log("dropped");
    }
}
