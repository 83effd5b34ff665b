/*
 * Emits simulated progress to a callback on the main thread in even steps until a maximum is
 * reached, using a Timer whose ticks are forwarded through a main-looper Handler.
 */
package com.lantavia.scanner;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressTimer extends Timer {

    public interface Callback {
        void onProgressUpdate(int progress);
    }

    private Callback callback;
    private int currentProgress;
    private long interval;
    private Handler mTimerHandler = new Handler(Looper.getMainLooper());
    private int maxProgress;

    public ProgressTimer(int maxProgress, long interval, Callback progressCallback) {
        this.maxProgress = maxProgress;
        this.interval = interval;
        this.callback = progressCallback;
    }

    public int getProgress() {
        return currentProgress;
    }

    public void start() {
        // Reported values run from 1 up to maxProgress - 1. With maxProgress 100 the callback sees
        // 1 to 99, and the increment to 100 cancels the timer. The tick period is interval /
        // maxProgress, so 5000 ms over 100 steps gives one tick every 50 ms.
        currentProgress = 1;
        schedule(new TimerTask() {
            @Override
            public void run() {
                /* update the progress */
                mTimerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onProgressUpdate(currentProgress);
                            currentProgress++;
                            if (currentProgress == maxProgress) {
                                ProgressTimer.this.cancel();
                            }
                        } else {
                            ProgressTimer.this.cancel();
                        }
                    }
                });
            }
        }, 0, interval / maxProgress);
    }
}
