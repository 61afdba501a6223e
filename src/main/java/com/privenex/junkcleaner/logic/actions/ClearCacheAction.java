/*
 * Clears app caches by driving the system settings screen through accessibility UI tasks while a
 * full-screen overlay covers it. execute() leads to start(), which stops any running UiTaskManager
 * chain and loads package names. On API 26 and above these come from the installed-app lists;
 * otherwise an asynchronous ReadCacheTask supplies them through onReadCacheCompleted().
 * startClearingCache() drops packages found in ExceptionAppDB and shows the overlay, whose onShown
 * callback queues one ClearCacheTask per package plus a final ForceStopTask for settings. Task
 * completion, the close button, a hide or a failed show all end in onActionCompleted(), that is
 * stop().
 */
package com.privenex.junkcleaner.logic.actions;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.privenex.junkcleaner.App;
import com.privenex.junkcleaner.R;
import com.privenex.junkcleaner.db.AppEntity;
import com.privenex.junkcleaner.db.ExceptionAppDB;
import com.privenex.junkcleaner.logic.CacheReader;
import com.privenex.junkcleaner.logic.MainAccessibilityService3;
import com.privenex.junkcleaner.logic.ReadCacheTask;
import com.privenex.junkcleaner.logic.SystemUtil;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.uitasks.UiTask;
import com.privenex.uitasks.UiTaskManager;
import com.privenex.uitasks.UiTaskOverlay;
import com.privenex.uitasks.clearCache.ClearCacheTask;
import com.privenex.uitasks.forcestop.ForceStopTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClearCacheAction extends Action implements ReadCacheTask.Listener {
    public static String TAG = ClearCacheAction.class.getSimpleName();

    String SETTINGS_PACKAGE="com.android.settings";


    OverlayWaitScreen mOverlayWaitScreen;
    /**
     * Shadows Action.mHandler: this one is created in the constructor and used for ReadCacheTask
     * and the delayed close, while stop() clears callbacks only on the base class's Handler.
     */
    Handler mHandler;


    /**
     * Copy-on-write, so the for-each in startTasks() iterates a snapshot and cannot throw
     * ConcurrentModificationException if the list changes meanwhile.
     */
    List<String> mApps = new CopyOnWriteArrayList<>();

    ReadCacheTask mReadCacheTask;

    public ClearCacheAction(ActionManager actionManager) {
        super(actionManager);
        // 30 minutes, since one run walks through settings once per app.
        mTimeout = 1000 * 60 * 30;

        mHandler = new Handler();
        mReadCacheTask = new ReadCacheTask(mHandler);
        mReadCacheTask.enableUserApps(App.settings().getCleanUserApps());
        mReadCacheTask.enableSystemApps(App.settings().getCleanSystemApps());
        mReadCacheTask.setListener(ClearCacheAction.this);

        mOverlayWaitScreen = new OverlayWaitScreen();
    }



    @Override
    public void onReadCacheCompleted(final CacheReader reader) {
        LogHelper.log(TAG, "onReadCacheCompleted ");
        try {
            // Replaces rather than appends: the list is refilled from the reader's result before
            // clearing starts.
            mApps.clear();
            mApps.addAll(reader.getCachedApps());
            startClearingCache();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    @Override
    public void onReadCachePreStart(int total) {

    }

    @Override
    public void onReadCacheProgress(float progress, CacheReader.CacheInfo cacheInfo, CacheReader reader) {

    }

    public void loadAppList(Context context){
        mApps.clear();
        // API 26+ takes package names from SystemUtil and continues synchronously; older versions
        // start ReadCacheTask and continue in onReadCacheCompleted().
        if(Build.VERSION.SDK_INT >= 26){
            if(App.settings().getCleanUserApps()) {
                List<String> appsList = SystemUtil.getUserApps(context, true);
                mApps.addAll(appsList);
            }

            if(App.settings().getCleanSystemApps()) {
                List<String> appsList = SystemUtil.getSystemApps(context, true);
                mApps.addAll(appsList);
            }
            startClearingCache();
        } else {
            mReadCacheTask.execute();
        }

    }


    @Override
    protected boolean onExecute() {
        return start();
    }

    @Override
    protected void onStopped() {
        LogHelper.log(TAG, "onStopped");
        // Detaching the listener keeps a still-running ReadCacheTask from starting clearing after
        // the action stopped.
        mReadCacheTask.setListener(null);
        // Tasks are stopped only if the overlay is up, that is once clearing may have begun.
        if(mOverlayWaitScreen.isShown()) {
            stopTasks();
            mOverlayWaitScreen.hide();
        }
    }


    private boolean start() {
        LogHelper.log(TAG, "start ");
        boolean started = true;
        try {
            if(UiTaskManager.i().isRunning())   {
                UiTaskManager.i().stop();
            }
            mOverlayWaitScreen.removeAllListeners();
            if(mOverlayWaitScreen.isShown()) {
                mOverlayWaitScreen.hide();
            }
            loadAppList(mContext);
        }
        catch (Exception e){
            LogHelper.logx(e);
            started = false;
        }

        return started;
    }

    void startClearingCache(){

        // Packages listed in ExceptionAppDB are skipped; startTasks() adds each successfully
        // cleared package there, so packages cleared in an earlier run are left out of later ones.
        List<AppEntity> appEntities = ExceptionAppDB.getAll();
        for(AppEntity ae:appEntities){
            mApps.remove(ae.getPackage());
        }

        // Nothing left to clear: a toast is shown and the action finishes at once without the
        // overlay.
        if(mApps.isEmpty()){
            MsgHelper.toastLong(mContext, mContext.getResources().getString(R.string.msg_cacheEmpty));
            onActionCompleted();
        }else {

            mOverlayWaitScreen.addListener(new UiTaskOverlay.Listener() {
                @Override
                public void onShowFailed() {
                    LogHelper.log(TAG, "onShowFailed ");
                    // The isRunning() guards make callbacks arriving after stop() do nothing.
                    if(isRunning()) {
                        onActionCompleted();
                    }
                }

                @Override
                public void onCloseClicked() {
                    LogHelper.log(TAG, "onCloseClicked ");
                    onCloseOverlay(true);
                }

                @Override
                public void onPreShow() {

                }

                @Override
                public void onShown() {
                    LogHelper.log(TAG, "onShown ");
                    // Tasks start only once the overlay is actually covering the screen.
                    if(isRunning()) {
                        startTasks();
                    }
                }

                @Override
                public void onPreHide() {
                    LogHelper.log(TAG, "onPreHide ");
                    if(isRunning()) {
                        onActionCompleted();
                    }
                }

                @Override
                public void onHidden() {

                }
            });
            mOverlayWaitScreen.show();
        }
    }


    void onCloseOverlay(boolean goHome){
        LogHelper.log(TAG, "onCloseOverlay ");
        if(isRunning()) {
            try {

                stopTasks();
                if (goHome)
                    MainAccessibilityService3.performHomeAction();


                // Waits 700 ms after stopping the tasks and the optional Home action before hiding
                // the overlay and finishing.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isRunning() && mOverlayWaitScreen.isShown())
                            mOverlayWaitScreen.hide();
                        onActionCompleted();
                    }
                }, 700);
            } catch (Exception e) {
                LogHelper.logx(e);
                onActionCompleted();
            }
        }
    }

    void stopTasks(){
        LogHelper.log(TAG, "stopTasks ");
        // Listeners go first, so the later hide does not call back into onPreHide or
        // onCloseClicked.
        mOverlayWaitScreen.removeAllListeners();
        UiTaskManager.i().stop();
        MainAccessibilityService3.disableUiTasking();
    }

    void startTasks(){
        MainAccessibilityService3.enableUiTasking();
        LogHelper.log(TAG, "startTasks  " + mApps.size());

        List<UiTask> taskList = new ArrayList<>();

        // Settings is kept out of the per-app list and added once at the end as a ForceStopTask
        // instead.
        mApps.remove(SETTINGS_PACKAGE);

        for (String app : mApps) {
            LogHelper.log(TAG, "mApps app " + app);
            taskList.add(new ClearCacheTask(app));
        }
        // Close the settings app once all caches are cleared
        taskList.add(new ForceStopTask(SETTINGS_PACKAGE));


        // A failed app does not abort the rest of the chain; progress still advances through every
        // task.
        UiTaskManager.i().setContinueTaskChainOnError(true);
        UiTaskManager.i().addIgnoredApp(mContext.getPackageName());

        UiTaskManager.i().execute(taskList, MainAccessibilityService3.i(), new UiTaskManager.TaskListener(){

            @Override
            public void onTaskCompleted(String task, float progress, boolean isError) {
                // The settings force-stop reports progress with no app name and is never written
                // to ExceptionAppDB.
                if(task != null && task.equals(SETTINGS_PACKAGE))
                    task = null;

                mOverlayWaitScreen.updateProgress(progress, task);
                if(!isError && task != null) {
                    ExceptionAppDB.add(new AppEntity(task));
                }
            }

            @Override
            public void onTasksCompleted(boolean canceled, List<UiTask> processedTaskList) {
                // Both normal completion and cancellation close without pressing Home.
                onCloseOverlay(false);
            }
        });

    }
}
