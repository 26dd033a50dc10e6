/*
 * Shares the app context and the current Activity with adapters. setActivity replaces the Activity
 * and then notifies every registered listener, each on the executor it was registered with.
 */
package com.heyzap.mediation;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The app's context as the adapters see it, with the current Activity when there is one. */
public class AdapterContext {
    public final Context context;
    /**
     * Volatile so a change made by setActivity is seen by adapters on other threads.
     */
    public volatile Activity activity;
    private final List<Runnable> activityListeners = new ArrayList<Runnable>();

    public AdapterContext(Context context) {
        this.context = context;
        // Starts with the context itself when it is an Activity, as in the example, and otherwise
        // null until setActivity is called.
        this.activity = context instanceof Activity ? (Activity) context : null;
    }

    public synchronized void addActivityListener(final Runnable listener, final Executor executor) {
        activityListeners.add(new Runnable() {
            @Override
            public void run() {
                // Listeners are never removed; every later setActivity call notifies them again.
                executor.execute(listener);
            }
        });
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        List<Runnable> listeners;
        synchronized (this) {
            // Copies the listeners under the lock and runs them outside it, so one added meanwhile
            // is not notified this time.
            listeners = new ArrayList<Runnable>(activityListeners);
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
