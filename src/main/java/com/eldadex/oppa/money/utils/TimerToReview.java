/*
 * Two threads share state: only the worker thread changes time, and opened is volatile, so stop()
 * from another thread ends the loop within about a second.
 */
package com.eldadex.oppa.money.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Countdown to the review step, like VideoTimer: ticks once a second on a background thread, shows
 * the time left in the TextView; at zero it clears and hides the TextView, then calls
 * OnStopListener.onStop on the main looper.
 */
public class TimerToReview {
    private final TextView textView;
    private final OnStopListener onStopListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long time;
    private volatile boolean opened = true;

    /**
     * The Long is unboxed into time, so passing null throws NullPointerException.
     */
    public TimerToReview(TextView textView, OnStopListener onStopListener, Long time) {
        this.textView = textView;
        this.onStopListener = onStopListener;
        this.time = time;
    }

    public void startTimer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (opened) {
                    // Post-decrement shows the value before counting down: time 65 shows 01:05,
                    // then 01:04 down to 00:01, and the tick reading 0 hides the view, so 00:00 is
                    // not shown.
                    final long current = time--;
                    if (current <= 0) {
                        // Cleared before posting, so display updates still queued skip drawing
                        // over the hidden view.
                        opened = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText("");
                                textView.setVisibility(View.GONE);
                                onStopListener.onStop();
                            }
                        });
                        return;
                    }
                    final String result = String.format("%02d:%02d", current / 60, current % 60);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the main thread, so a tick queued before stop() or before
                            // the last tick draws nothing.
                            if (opened) {
                                textView.setVisibility(View.VISIBLE);
                                textView.setText(result);
                            }
                        }
                    });
                    try {
                        // An interrupt only cuts this sleep short; the loop keeps running while
                        // opened is true.
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }).start();
    }

    /**
     * stop() itself does not call onStop; only the tick that reads zero posts it.
     */
    public void stop() {
        opened = false;
    }

    public interface OnStopListener {
        void onStop();
    }
}
