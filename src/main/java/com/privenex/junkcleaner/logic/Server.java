/*
 * Runs as a started foreground service that takes action intents, queues them on a private
 * HandlerThread and routes start, stop and unload requests to ActionController, while keeping the
 * NotificationUtil notification showing. onCreate registers for settings changes, creates the
 * worker thread and enters the foreground. onStartCommand wraps each intent in a ProcessActionTask
 * posted to that thread, and processAction picks a handler by action string. The action handlers
 * are synchronized on the service instance. onDestroy unregisters the listener and quits the
 * worker looper, which drops any queued tasks.
 */
package com.privenex.junkcleaner.logic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import com.privenex.junkcleaner.App;
import com.privenex.junkcleaner.MainActivity;
import com.privenex.junkcleaner.R;
import com.privenex.junkcleaner.prefs.BasePrefsHelper;
import com.privenex.junkcleaner.prefs.SettingsHelper;
import com.privenex.junkcleaner.utils.Util;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;

import java.lang.ref.WeakReference;

public class Server  extends Service implements BasePrefsHelper.PrefsListener {
	public static String TAG = Server.class.getSimpleName();

    public static long UPDATE_NOTIFICATION_DELAY = 20000;

	public static String KEY_RECEIVER = "dataReceiver";
	public static String KEY_RESULT = "dataResult";
	public static String KEY_STATE = "dataState";
    public static String KEY_ERROR = "keyError";

    /**
     * These strings are built from App's package name when the class loads, so App's context must
     * exist before Server is first referenced.
     */
    public static String ACTION_START_ACTIONS = App.getContext().getPackageName()+".action.startActions";
    public static String ACTION_STOP_ACTIONS = App.getContext().getPackageName()+".action.stopActions";

    public static String ACTION_IS_RUNNING = App.getContext().getPackageName()+".action.isRunning";
    public static String ACTION_UNLOAD = App.getContext().getPackageName()+".action.unload";
    public static String ACTION_ACTIVATE = App.getContext().getPackageName()+".action.activate";
    public static String ACTION_DEACTIVATE = App.getContext().getPackageName()+".action.deactivate";
    public static String ACTION_RECOVER = App.getContext().getPackageName()+".action.recover";

    public static String ARG_FROM_WIDGET = App.getContext().getPackageName()+".arg.fromWidget";
    public static String ARG_FROM_NOTIFICATION = App.getContext().getPackageName()+".arg.fromNotification";
	public static String EXTRA_ARGS = "extraArgs";


    /**
     * Callers override onStateChanged. The base version does nothing.
     */
    public static class ServerStateListener{

        public void onStateChanged(int state){}
    }
	/**
	 * Written in onCreate and read when posting from onStartCommand. Both handlers share this
	 * thread's looper, so queued actions run one at a time in order.
	 */
	protected volatile HandlerThread mThread;
	protected volatile Handler mAsyncHandler ;
	Context mContext;
    Handler mNotifHandler;
     boolean mActivated;
     boolean mActionStartedFromWidget;
     boolean mUpdateNotification;

    @Override
	public void onCreate() {
		mContext = this.getApplicationContext();
        // Applies the saved language to the application context, so strings loaded later, such as
        // the pro-feature toast, use it.
        Util.setLocale(mContext, App.settings().getLanguage());
		super.onCreate();
		LogHelper.log(TAG, "onCreate");
		App.settings().addListener(this);
		init();
		// ServerManager starts the service with startForegroundService on Android O and later,
		// which requires startForeground soon after creation. Calling it here meets that for every
		// start path.
		startForeground(NotificationUtil.NOTIFICATION_ID, NotificationUtil.buildActionsNotification());
	}


    private void init() {
		startThreads();
        mActivated = false;
        mActionStartedFromWidget = false;
        mUpdateNotification = false;
	}


    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        ResultReceiver receiver = null;
		String action = null;
		
		// After the process is killed, a START_STICKY service is restarted with a null intent.
		// That case becomes ACTION_RECOVER. processAction has no branch for it, so recovery only
		// recreates the service and its notification.
		if (intent == null ){
            LogHelper.log(TAG, "onStartCommand   intent is null");
            action = ACTION_RECOVER;
            intent = new Intent();
            intent.setAction(action);
        }else{
            LogHelper.log(TAG, "onStartCommand   action : "+intent.getAction());
			action = intent.getAction();
			// The receiver may be null, and none of the action handlers uses it.
			receiver = intent.getParcelableExtra(KEY_RECEIVER);

		}

		try {
			// Intents without an action are ignored.
			if(action!=null) {
                mAsyncHandler.post(new ProcessActionTask(this, intent, receiver));
            }
		}catch(Exception e){
            LogHelper.logx(e);
		}
	
	    return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
		super.onDestroy();
		App.settings().removeListener(this);
		stopThreads();
		System.gc();
	}
	
	
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	
	public synchronized boolean startActionsAction(Intent intent, ResultReceiver receiver) {
        LogHelper.log(TAG, "startActionsAction");
        boolean status = true;
		try {
            // Only the presence of each extra is checked. Its value is ignored.
            boolean fromNotification = intent.hasExtra(ARG_FROM_NOTIFICATION);
            boolean fromWidget = intent.hasExtra(ARG_FROM_WIDGET);
            if(fromNotification) Util.closeNotificationPanel();

			if (ServerManager.hasStartConditions() == false) {
				// missing permissions: let the main screen ask for them
                if (fromNotification || fromWidget) {
                    // NEW_TASK is needed because the activity is started from a service context.
                    // When the request came from inside the app, no screen is opened, and the
                    // service unloads either way.
                    Intent mainIntent = new Intent(mContext, MainActivity.class);
                    mainIntent.setAction(MainActivity.ACTION_CHECK_PERMISSIONS);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    mContext.startActivity(mainIntent);
                }
				unloadAction(null, null);
                status = false;

            } else if (ActionController.i().isRunning() == false ) {
                // Only runs when ActionController is idle. A second start while running changes
                // nothing and still returns true. Re-entering the foreground refreshes the
                // notification.
                startForeground(NotificationUtil.NOTIFICATION_ID, NotificationUtil.buildActionsNotification());
				// True when neither the widget extra nor the notification extra is present.
				boolean fromApp = !fromWidget && !fromNotification;

                // processAction already routes only this action here, so this test only matters
                // for other direct callers.
                if (intent.getAction().equals(ACTION_START_ACTIONS)) {
                    // When system apps are selected without pro, the user gets a toast and nothing
                    // starts, yet status stays true.
                    if(App.settings().getCleanSystemApps() && !App.isPro()) {
                        String message = getResources().getString(R.string.pro_proFeatureDialog_proFeatureMsg);
                        MsgHelper.toastLong(mContext, message);
                    }else {
                        ActionController.i().start(fromApp);
                    }
                }
            }
		} catch (Exception e) {
            LogHelper.logx(e);
            status = false;
        }

		return status;
	}
	
	

	
	public synchronized boolean stopActionsAction(Intent intent,
			ResultReceiver receiver) {
        LogHelper.log(TAG, "stopActionsAction");
		boolean status = false;
		try {
            // Stop is called even when nothing is running, unlike in unloadAction.
            ActionController.i().stop();

            // The service stays loaded when the activate-server setting is on. Otherwise it
            // unloads itself.
            if(App.settings().getActivateServer() == false)
                unloadAction(null, null);
            status = true;
		} catch (Exception e) {
            LogHelper.logx(e);
		}

		return status;
	}
	

	public synchronized boolean unloadAction(Intent intent, ResultReceiver receiver) {
        LogHelper.log(TAG, "unloadAction");
		boolean status = true;
		

        try {
            if(ActionController.i().isRunning())
                ActionController.i().stop();

            // stopForeground(true) also removes the notification. stopSelf then leads to
            // onDestroy, which quits this worker thread.
            Server.this.stopForeground(true);
			stopSelf();
		} catch (Exception e) {
            LogHelper.logx(e);
            status = false;
		}

		return status;
	}

	
	protected void sendResult(ResultReceiver receiver, int resultCode, boolean success){
        sendResult(receiver, resultCode, success, 0);
    }

    /**
     * receiver must not be null, or send throws a NullPointerException. The two-argument overload
     * passes errorCode 0.
     */
    protected void sendResult(ResultReceiver receiver, int resultCode, boolean success, int errorCode){
		Bundle b = new Bundle();
		b.putBoolean(KEY_RESULT, success);
        b.putInt(KEY_ERROR, errorCode);
		receiver.send(resultCode,b);
	}
	
	private void startThreads() {
		mThread = new HandlerThread("");
		mThread.start();
		mAsyncHandler = new Handler(mThread.getLooper());
        mNotifHandler = new Handler(mThread.getLooper());

	}
	
	
	private void stopThreads(){
        // Clearing both handlers and quitting the looper discards pending tasks, so posted intents
        // that have not run yet are lost.
        mNotifHandler.removeCallbacksAndMessages(null);
		mAsyncHandler.removeCallbacksAndMessages(null);
		mThread.getLooper().quit();
	}
	protected Context getContext(){
		return mContext;
	}

    protected boolean processAction(Intent intent, ResultReceiver receiver){
        // The action is non-null here because onStartCommand posts only intents that have one.
        // RECOVER, IS_RUNNING, ACTIVATE and DEACTIVATE match no branch, and the result is true
        // whatever the handler returns.
        if (intent.getAction().equals(ACTION_START_ACTIONS))
            startActionsAction(intent, receiver);
        else if (intent.getAction().equals(ACTION_STOP_ACTIONS))
            stopActionsAction(intent, receiver);
        else if (intent.getAction().equals(ACTION_UNLOAD))
            unloadAction(intent, receiver);

       return true;

    }

    @Override
    public void onPrefChanged(String key) {
        // Only a language change matters: it re-applies the locale to the service context.
        if(key.equals(SettingsHelper.KEY_PREF_LANGUAGE)){
            Util.setLocale(mContext, App.settings().getLanguage());
        }
    }

    protected static class ProcessActionTask implements Runnable {
        /**
         * The weak reference keeps a queued task from holding the service alive. If the service
         * has been collected, run does nothing.
         */
        WeakReference<Server> outerPtr;
        Intent intent;
        ResultReceiver receiver;

        public ProcessActionTask(Server server, Intent intent, ResultReceiver receiver){
            outerPtr = new WeakReference<>(server);
            this.intent = intent;
            this.receiver = receiver;
        }

        @Override
        public void run() {
            Server server = outerPtr.get();
            if(server!=null)
                server.processAction(intent,receiver);
        }
    }

}
