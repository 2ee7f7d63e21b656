/*
 * Runs an Android CountDownTimer on its own HandlerThread and relays the timer's ticks and finish
 * to a TimerListener on the main thread. The timer is created and started in onLooperPrepared, so
 * it begins only after start() is called on this thread, and its callbacks run on this thread's
 * looper. On finish it sets finished, posts onFinish and quits the thread. quit and quitSafely
 * first cancel a timer that has not finished.
 */
package com.valretix.core.timer;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * @desc : Handler TimerTask
 */
public class CountDownThread extends HandlerThread {
    private static final String TAG = "T-CountDownTimer";
    private CountDownTimer countDownTimer;
    private long millisInFuture;
    private long countDownInterval;
    private volatile boolean active = false;
    private volatile boolean finished = false;
    private TimerListener listener;
    /**
     * Listener calls are posted here so they run on the main thread rather than on the timer
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    public CountDownThread(long millisInFuture, long countDownInterval,TimerListener listener) {
        super(TAG);
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.listener = listener;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();

        // Created here because CountDownTimer binds to the looper of the thread that constructs
        // it, which is this thread's looper once it is prepared.
        countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(final long millisUntilFinished) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null){
                            listener.onTick(millisUntilFinished);
                        }
                    }
                });

            }

            @Override
            public void onFinish() {
                finished = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null){
                            listener.onFinish();
                        }
                    }
                });
                // Calls HandlerThread.quit directly, which skips the cancel step in the override;
                // the timer has already finished at this point.
                CountDownThread.super.quit();
            }
        };
        countDownTimer.start();

    }

    @Override
    public boolean quit() {
        // Cancelling stops further ticks, but listener calls already posted to the main handler
        // can still run.
        if (!finished && countDownTimer != null) {
            countDownTimer.cancel();
        }
        return super.quit();
    }

    @Override
    public boolean quitSafely() {
        if (!finished && countDownTimer != null) {
            countDownTimer.cancel();
        }
        return super.quitSafely();
    }

    /**
     * 运行到目标时间完成的监听器
     *
     */
    public interface TimerListener{
        void onTick(long duration);
        void onFinish();
    }
}
