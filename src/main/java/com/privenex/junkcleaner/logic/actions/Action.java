/*
 * Base class for a time-limited background action whose running state is guarded by the object's
 * own monitor. execute() creates a Handler on the calling thread, marks the action running and
 * calls the subclass hook onExecute(). stop() clears the flag, runs onStopped(), drops pending
 * Handler callbacks and wakes any thread blocked in waitForCompletion(). Subclasses finish by
 * calling onActionCompleted(), which simply routes to stop(); stop() also clears the manager
 * reference.
 */
package com.privenex.junkcleaner.logic.actions;

import android.content.Context;
import android.os.Handler;

import com.privenex.junkcleaner.App;
import com.privenex.taflib.helpers.LogHelper;

public class Action {
    public static String TAG = Action.class.getSimpleName();

    /**
     * Default limit of 20 seconds for the no-argument waitForCompletion(); subclasses overwrite
     * mTimeout after the super constructor runs.
     */
    int ACTION_TIMEOUT_MILLIS = 20000;


    Handler mHandler;

    protected ActionManager mActionManager;

    protected Context mContext = App.getContext();


    protected boolean mRunning = false;


    protected int mTimeout;


    public Action(ActionManager actionManager){

        mActionManager = actionManager;

        mTimeout = ACTION_TIMEOUT_MILLIS;
    }


    public synchronized boolean isRunning(){
        LogHelper.log(TAG, "isRunning " + mRunning);
        return mRunning;
    }

    public void waitForCompletion(){
        waitForCompletion(mTimeout);
    }

    /**
     * Blocks only while running. wait() releases the monitor, so stop() can enter and notify() to
     * end the wait early; otherwise it returns after timeoutMillis. An interrupt is logged and
     * also ends the wait.
     */
    public synchronized void waitForCompletion(int timeoutMillis){

        LogHelper.log(TAG, "waitForCompletion start " + mRunning + " " + timeoutMillis );
        if(mRunning) {
            long t1 = System.currentTimeMillis();
            try {
                wait(timeoutMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long period = System.currentTimeMillis() - t1;
            LogHelper.log(TAG, "waitForCompletion end " + period + " ms");
        }
    }


    /**
     * A second call finds mRunning false and does nothing. mHandler is non-null here because
     * mRunning is only set after execute() creates it.
     */
    public synchronized void stop(){
        LogHelper.log(TAG, "stop start " + mRunning);
        if(mRunning){
            mRunning = false;
            onStopped();
            mHandler.removeCallbacksAndMessages(null);
            notify();
            mActionManager = null;
            LogHelper.log(TAG,"stop end");
        }
    }




    public synchronized boolean execute(){
        LogHelper.log(TAG, "execute "+mRunning);

        boolean execStarted=true;
        if(!mRunning){
            try {
                // The Handler binds to the calling thread's Looper, so execute() must run on a
                // thread that has one.
                mHandler = new Handler();
                // Marked running first: onExecute() may already finish the action through stop().
                mRunning = true;
                execStarted = onExecute();
            }catch (Exception e){
                LogHelper.logx(e);
                execStarted = false;
            }
            // Both a false result and an exception leave the action not running; a call while
            // already running returns true without restarting.
            if(!execStarted)
                mRunning = false;
        }
        return execStarted;
    }



    protected boolean onExecute(){
        return false;
    }

    protected void onActionCompleted() {
        LogHelper.log(TAG, "onActionCompleted");
        stop();
    }

    protected void onStopped(){
        LogHelper.log(TAG, "onStopped");
    }

}
