package com.privenex.junkcleaner.logic;

import android.content.Context;
import android.os.HandlerThread;

import com.privenex.junkcleaner.App;
import com.privenex.junkcleaner.logic.actions.Action;
import com.privenex.junkcleaner.logic.actions.ActionManager;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Runs one clear-cache action at a time. The wait, result display and cleanup run on a separate
 * thread, and mRunning marks an active run.
 */
public class ActionController {
    public static String TAG = ActionController.class.getSimpleName();

    private boolean mRunning = false;
    private Context mContext;
    private HandlerThread mThread;
    ActionManager mActionManager;

    static ActionController sInstance;

    public static synchronized ActionController i(){
        if(sInstance==null){
            sInstance = new ActionController();
        }
        return sInstance;
    }

    public ActionController(){
        LogHelper.log(TAG, "onCreate");
        mContext = App.getContext();
        mActionManager = new ActionManager();
    }

    public synchronized boolean isRunning() {
        return mRunning;
    }



    public synchronized void stop(){
        LogHelper.log(TAG, "cancel");
        mRunning = false;
        mActionManager.release();
    }

    public void start(boolean showActivity) {

        LogHelper.log(TAG, "start " +mRunning);
        if (mRunning)
            return;

        // Does nothing when a run is active or ServerManager reports the start conditions unmet.
        if(!ServerManager.hasStartConditions())
            return;

        mRunning = true;
        // If clearCache throws, action stays null. The thread then skips the wait but still shows
        // the result, releases and stops ServerManager actions.
        Action action = null;
        try{
            action = mActionManager.clearCache();

        }catch (Exception e)        {
            LogHelper.logx(e);
        }

        final Action finalAction = action;
        Thread closeThread = new Thread(new Runnable() {
            @Override
            public void run(){
                // stop() clears mRunning, so a run stopped before this point skips the wait.
                if(mRunning && finalAction!=null) {
                    finalAction.waitForCompletion();

                }

                if(showActivity){
                    mActionManager.showResult();
                }
                mActionManager.release();
                mRunning = false;

                ServerManager.stopActions();
            }
        });

        closeThread.start();
    }

    private  synchronized void setRunning(boolean value){
        mRunning = value;
    }

}
