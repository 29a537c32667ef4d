/*
 * Runs a task just after each local midnight while started, so a page that stays open refreshes
 * its daily figures when the day changes.
 */
package com.raldetra.print.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;

public class DailyRefreshTicker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable nextDay = new Runnable() {
        public void run() { task.run(); schedule(); }
    };

    public DailyRefreshTicker(Runnable task) {
        this.task = task;
    }

    public void start() {
        schedule();
    }

    public void stop() {
        handler.removeCallbacks(nextDay);
    }

    private void schedule() {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 0); next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0); next.set(Calendar.MILLISECOND, 0);
        // Removing first keeps one pending task when start is called again.
        handler.removeCallbacks(nextDay);
        handler.postDelayed(nextDay, Math.max(1,
                next.getTimeInMillis() - System.currentTimeMillis() + 20));
    }
}
