/*
 * Uses reflection to swap the static finisher queue inside android.app.QueuedWork for a proxy that
 * wraps the existing queue. Any exception is caught and printed, so calling hook never throws.
 */
package anr;

import android.os.Build;

import com.common.common.anr.ConcurrentLinkedQueueProxy;
import com.common.common.anr.LinkedListProxy;
import com.common.common.utils.Logger;
import com.common.common.utils.ReflectUtils;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QueuedWorkAnrHook {

    public static void hook() {
        final String TAG = "HookQueuedWorkANR";
        try {
            Logger.LogD(TAG, "hook start");

            ReflectUtils reflectQueuedWork = ReflectUtils.with("android.app.QueuedWork");

            // The field name and type differ by platform version: before API 26 it is the
            // ConcurrentLinkedQueue sPendingWorkFinishers, and from API 26 on it is the LinkedList
            // sFinishers. The branch picks the matching field and proxy.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                ConcurrentLinkedQueue<Runnable> sPendingWorkFinishers = (ConcurrentLinkedQueue<Runnable>) reflectQueuedWork.field("sPendingWorkFinishers").get();

                reflectQueuedWork.set("sPendingWorkFinishers",
                        new ConcurrentLinkedQueueProxy<Runnable>(sPendingWorkFinishers));
            } else {

                LinkedList<Runnable> sFinishers = (LinkedList<Runnable>) reflectQueuedWork.field("sFinishers").get();

                reflectQueuedWork.set("sFinishers",
                        new LinkedListProxy(sFinishers));

            }
            Logger.LogD(TAG, "hook finish");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
