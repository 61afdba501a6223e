package com.privenex.uitasks;

import android.app.ActivityThread;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.privenex.taflib.helpers.LogHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's uitasks library, which is not served: a full-screen window over other
 * apps (it needs the overlay permission) that hides the screens the tasks drive. The subclass
 * supplies the view. show() and hide() run on the main thread, whichever thread calls them.
 */
public abstract class UiTaskOverlay {
    public static String TAG = UiTaskOverlay.class.getSimpleName();

    public interface Listener {
        void onShowFailed();

        void onCloseClicked();

        void onPreShow();

        void onShown();

        void onPreHide();

        void onHidden();
    }

    protected Context mContext = ActivityThread.currentApplication();
    protected Handler mUiHandler = new Handler(Looper.getMainLooper());
    protected volatile boolean mRunning;

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mShown;
    private View mView;

    protected View setupView() {
        return null;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeAllListeners() {
        mListeners.clear();
    }

    public boolean isShown() {
        return mShown;
    }

    protected void notifyOnCloseClickedListeners() {
        for (Listener l : mListeners) {
            l.onCloseClicked();
        }
    }

    public void show() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mShown) {
                    return;
                }
                for (Listener l : mListeners) {
                    l.onPreShow();
                }
                try {
                    mView = setupView();
                    windowManager().addView(mView, layoutParams());
                } catch (Exception e) {
                    LogHelper.logx(e);
                    for (Listener l : mListeners) {
                        l.onShowFailed();
                    }
                    return;
                }
                mShown = true;
                mRunning = true;
                for (Listener l : mListeners) {
                    l.onShown();
                }
            }
        });
    }

    public void hide() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mShown) {
                    return;
                }
                for (Listener l : mListeners) {
                    l.onPreHide();
                }
                windowManager().removeView(mView);
                mView = null;
                mShown = false;
                mRunning = false;
                for (Listener l : mListeners) {
                    l.onHidden();
                }
            }
        });
    }

    private WindowManager windowManager() {
        return (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private static WindowManager.LayoutParams layoutParams() {
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    }
}
