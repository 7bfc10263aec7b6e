package com.eldadex.oppa.money.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Countdown that ticks once a second on a background thread. All view and listener work is posted
 * to the main looper.
 */
public class VideoTimer {
    private TextView textView;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private String result = "";
    private Long time;
    OnStopListener onStopListener;
    OnReloadListener onReloadListener;
    private Long secondsCount;
    private boolean opened = true;

    public VideoTimer(final Long time, final TextView textView, Activity activity, OnStopListener onStopListener,
                      OnReloadListener onReloadListener, Long secondsCount) {
        this.time = time;
        this.secondsCount = secondsCount;
        this.textView = textView;
        this.activity = activity;
        this.onStopListener = onStopListener;
        this.onReloadListener = onReloadListener;
    }

    public void startTimer() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The loop runs until opened turns false, either when the count reaches zero or
                // through stop().
                while (opened) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                    // stop() during the sleep: no tick may overwrite its message.
                    if (!opened) break;
                    // Post-decrement means a timer started at 3 shows 00:03, 00:02, 00:01 and
                    // 00:00 before stopping.
                    long current = time--;
                    long seconds = current % 60;
                    // notify the reload listener every secondsCount seconds
                    if (current % secondsCount == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onReloadListener.onReload();
                            }
                        });
                    }
                    // For example, 3725 seconds shows as "01:02:05", and 125 seconds shows as
                    // "02:05".
                    if (current >= 3600) {
                        long hours = Math.round(current / 3600);
                        long minutes = (current % 3600) / 60;
                        result = (hours < 10 ? "0" + hours : hours) + ":" +
                                (minutes < 10 ? "0" + minutes : minutes) + ":" +
                                (seconds < 10 ? "0" + seconds : seconds);
                    } else {
                        long minutes = Math.round(current / 60);
                        result =
                                (minutes < 10 ? "0" + minutes : minutes) + ":" +
                                        (seconds < 10 ? "0" + seconds : seconds);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The view is shown again only while running, so a tick posted after
                            // stop() doesn't make a hidden view visible.
                            if (textView.getVisibility() == View.GONE && opened) {
                                textView.setVisibility(View.VISIBLE);
                            }
                            textView.setText(result);
                        }
                    });
                    // The final "00:00" post is queued first, then onStop runs and the view is
                    // cleared and hidden.
                    if (current == 0) {
                        opened = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onStopListener.onStop();
                                textView.setText("");
                                textView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * The loop exits when the current sleep ends, without another tick. This path doesn't call
     * onStop itself.
     */
    public void stop() {
        this.opened = false;
        textView.setText("Задание было прервано, начните заново.");
    }

    public interface OnStopListener {
        void onStop();
    }

    public interface OnReloadListener {
        void onReload();
    }
}
