/*
 * Owns at most one ClearCacheAction at a time. clearCache() stops any previous instance, then
 * creates and executes a new one, keeping the reference only if execute() reported a start.
 * cancelActions() and release() stop and forget the current one. showResult() brings MainActivity
 * to the front from the application context.
 */
package com.privenex.junkcleaner.logic.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.junkcleaner.App;
import com.privenex.junkcleaner.MainActivity;
import com.privenex.taflib.helpers.LogHelper;

public class ActionManager {
    public static String TAG = ActionManager.class.getSimpleName();

    private Context mContext = App.getContext();


    ClearCacheAction mClearCacheAction;

    Handler mHandler;
    HandlerThread mThread;



    public void release() {
        cancelActions();
    }


    public void cancelActions(){
        LogHelper.log(TAG, "cancelActions");
        if(mClearCacheAction != null)
            mClearCacheAction.stop();
        mClearCacheAction =null;
    }

    public void showResult(){

        LogHelper.log(TAG, "showResult");

        Intent intent = new Intent(mContext, MainActivity.class);
        // NEW_TASK is needed because the start comes from the application context, not an
        // Activity; CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                |Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(intent);
    }

    public Action clearCache(){
        Action action = null;
        LogHelper.log(TAG, "mClearCacheAction");
        if(mClearCacheAction != null){
            LogHelper.log(TAG, "mClearCacheAction != null");
            mClearCacheAction.stop();
        }


        mClearCacheAction = new ClearCacheAction(this);

        // On a failed start the method returns null and clears the field, so cancelActions() has
        // nothing stale to stop.
        if(mClearCacheAction.execute()) {
            action = mClearCacheAction;
        }
        else
            mClearCacheAction = null;

        return action;
    }


}
