package com.privenex.uitasks;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the maker's uitasks library, which is not served: runs a chain of UiTasks one
 * after another through the accessibility service, which hands its window events on through
 * onAccessibilityEvent. A task not done within TASK_TIMEOUT_MILLIS fails.
 */
public class UiTaskManager {
    public static String TAG = UiTaskManager.class.getSimpleName();

    public static final long TASK_TIMEOUT_MILLIS = 15000;

    public interface TaskListener {
        /**
         * After each task: its package, the share of the chain done (0 to 1), and whether it
         * failed.
         */
        void onTaskCompleted(String task, float progress, boolean isError);

        /**
         * Once, after the last task, or after the first failing one unless the chain goes on on
         * errors (then canceled is true).
         */
        void onTasksCompleted(boolean canceled, List<UiTask> processedTaskList);
    }

    private static UiTaskManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mIgnoredApps = new HashSet<>();
    private List<UiTask> mTasks = new ArrayList<>();
    private List<UiTask> mProcessed = new ArrayList<>();
    private int mIndex;
    private AccessibilityService mService;
    private TaskListener mListener;
    private boolean mRunning;
    private boolean mContinueOnError;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            LogHelper.log(TAG, "task timed out");
            completeTask(true);
        }
    };

    public static synchronized UiTaskManager i() {
        if (sInstance == null) {
            sInstance = new UiTaskManager();
        }
        return sInstance;
    }

    public synchronized void setContinueTaskChainOnError(boolean continueOnError) {
        mContinueOnError = continueOnError;
    }

    /**
     * Window events of this package are not handed to the tasks.
     */
    public synchronized void addIgnoredApp(String packageName) {
        mIgnoredApps.add(packageName);
    }

    public synchronized boolean isRunning() {
        return mRunning;
    }

    public synchronized void execute(List<UiTask> tasks, AccessibilityService service, TaskListener listener) {
        stop();
        mTasks = new ArrayList<>(tasks);
        mProcessed = new ArrayList<>();
        mIndex = 0;
        mService = service;
        mListener = listener;
        mRunning = true;
        startTask();
    }

    /**
     * Cancels the chain; the listener hears nothing more.
     */
    public synchronized void stop() {
        mRunning = false;
        mListener = null;
        mHandler.removeCallbacks(mTimeout);
    }

    public synchronized void onAccessibilityEvent(AccessibilityEvent event) {
        if (!mRunning) {
            return;
        }
        if (event.getPackageName() != null && mIgnoredApps.contains(event.getPackageName().toString())) {
            return;
        }
        if (mTasks.get(mIndex).onEvent(event, mService)) {
            completeTask(false);
        }
    }

    private void startTask() {
        if (mIndex >= mTasks.size()) {
            finish(false);
            return;
        }
        try {
            mTasks.get(mIndex).start(mService);
            mHandler.postDelayed(mTimeout, TASK_TIMEOUT_MILLIS);
        } catch (Exception e) {
            LogHelper.logx(e);
            completeTask(true);
        }
    }

    private synchronized void completeTask(boolean isError) {
        if (!mRunning) {
            return;
        }
        mHandler.removeCallbacks(mTimeout);
        UiTask task = mTasks.get(mIndex);
        mProcessed.add(task);
        mIndex++;
        mListener.onTaskCompleted(task.getPackage(), mIndex / (float) mTasks.size(), isError);
        if (!mRunning) {
            return;
        }
        if (isError && !mContinueOnError) {
            finish(true);
        } else {
            startTask();
        }
    }

    private void finish(boolean canceled) {
        TaskListener listener = mListener;
        List<UiTask> processed = mProcessed;
        stop();
        if (listener != null) {
            listener.onTasksCompleted(canceled, processed);
        }
    }
}
