/*
 * Runs as an accessibility service that, once connected, publishes itself in a static field so
 * static helpers can reach it. Window-state-change events go to UiTaskManager while UI tasking is
 * enabled. Otherwise they update mApps, a most-recent-first list of packages that came to the
 * foreground, exposed through getRunningApps. The static helpers do nothing while no instance is
 * published; the field is cleared on unbind or destroy, and ServerManager.recover runs each time
 * the service connects.
 */
package com.privenex.junkcleaner.logic;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.UiTaskManager;

import java.util.ArrayList;
import java.util.List;

public class MainAccessibilityService3 extends AccessibilityService{
    public static String TAG = MainAccessibilityService3.class.getSimpleName();

    private Context mContext;
    /**
     * Set in onServiceConnected rather than onCreate, so it stays null until the system has
     * connected the service; cleared by release.
     */
    private static MainAccessibilityService3 sInstance = null;
    /**
     * Toggled by the static enable and disable helpers; while true, window events bypass the app
     * list.
     */
    boolean mEnableUiTasking = false;
    List<String> mApps;
    /**
     * Last package recorded, used to skip repeated events from the app already in front.
     */
    String mLastApp;
    AccessibilityNodeInfo mSource;

    public static MainAccessibilityService3 i(){
        return sInstance;
    }

    @Override
    public void onCreate() {
        LogHelper.log(TAG, "onCreate");
        mContext = getApplicationContext();
        mApps = new ArrayList<>();
        mLastApp = "";
    }

    private void init(){

    }

    /**
     * Returns the service's own list, not a copy, so callers see later changes; with no connected
     * service, a new empty list is returned.
     */
    public static synchronized List<String> getRunningApps(){
        if(sInstance!=null){
            return sInstance.mApps;
        }
        return new ArrayList<String>();
    }

    /**
     * Calls made before the service connects are logged and dropped; the flag is not remembered
     * for a later instance.
     */
    public static synchronized void enableUiTasking(){
        if(sInstance!=null){
            sInstance.mEnableUiTasking = true;
        }else{
            LogHelper.log(TAG, "null instance");
        }
    }

    public static synchronized void disableUiTasking(){
        if(sInstance!=null){
            sInstance.mEnableUiTasking = false;
        }else{
            LogHelper.log(TAG, "null instance");
        }
    }

    /**
     * Does nothing when not connected, and also on API levels below 21, where openPowerMenuImpl
     * skips the power dialog action.
     */
    public static synchronized void openPowerMenu(){
        if(sInstance!=null){
            sInstance.openPowerMenuImpl();
        }
    }

    public static synchronized void performHomeAction(){
        if(sInstance!=null){
            sInstance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
        }
    }

    public static synchronized void performBackAction(){
        if(sInstance!=null){
            sInstance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        }
    }

    private void openPowerMenuImpl(){
        if (Build.VERSION.SDK_INT >= 21) {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
        }
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        LogHelper.log(TAG, "onServiceConnected");
        // Publishing the instance here makes the static helpers usable from this point on.
        sInstance = this;

        init();
        ServerManager.recover();
    }



    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try{

            if(event == null ){
                return;
            }


            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {


                if(mEnableUiTasking) {
                   // While UI tasking is on, foreground changes are not recorded, so mApps can
                   // miss apps shown during that time.
                   UiTaskManager.i().onAccessibilityEvent(event);
                }else {
                    if(event.getPackageName()==null)
                        return;

                    // most recently shown app goes first
                    String pkg = event.getPackageName().toString();
                    // Example: events for A, B, A give [A, B]; the second A is removed from index
                    // 1 and reinserted at 0. Repeated events for the current app change nothing.
                    if (!pkg.equals(mLastApp)) {
                        if (mApps.contains(pkg)) {
                            mApps.remove(pkg);
                        }
                        mApps.add(0, pkg);
                        mLastApp = pkg;
                    }
                }
            }
        }catch (Exception e){
            // Any exception while handling an event is logged and not rethrown from the callback.
            LogHelper.logx(e);
        }
    }


    @Override
    public void onInterrupt() {
        LogHelper.log(TAG, "onInterrupt");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.log(TAG, "onUnbind");
        // Clears the static instance before unbinding, so the helpers stop reaching this service.
        release();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();

        // Clears the static field only if it is still set, for example when onUnbind did not run
        // first.
        if(sInstance !=null)
            release();
    }


    /**
     * Returns the constant's name for the listed event types; any other type falls back to its
     * numeric value as a decimal string.
     */
    private String getEventType(AccessibilityEvent event) {
        String str = "";
        switch(event.getEventType()){
            case AccessibilityEvent.TYPE_VIEW_SELECTED:{
                str = "TYPE_VIEW_SELECTED";
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:{
                str = "TYPE_VIEW_FOCUSED";
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_CLICKED:{
                str = "TYPE_VIEW_CLICKED";
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:{
                str = "TYPE_VIEW_LONG_CLICKED";
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:{
                str = "TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED";
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:{
                str = "TYPE_VIEW_TEXT_SELECTION_CHANGED";
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:{
                str = "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:{
                str = "TYPE_VIEW_HOVER_ENTER";
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:{
                str = "TYPE_VIEW_HOVER_EXIT";
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:{
                str = "TYPE_VIEW_ACCESSIBILITY_FOCUSED";
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:{
                str = "TYPE_VIEW_SCROLLED";
                break;
            }
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:{
                str = "TYPE_WINDOW_CONTENT_CHANGED";
                break;
            }
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:{
                str = "TYPE_WINDOW_STATE_CHANGED";
                break;
            }

            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:{
                str = "TYPE_GESTURE_DETECTION_END";
                break;
            }
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:{
                str = "TYPE_GESTURE_DETECTION_START";
                break;
            }
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:{
                str = "TYPE_NOTIFICATION_STATE_CHANGED";
                break;
            }
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:{
                str = "TYPE_TOUCH_INTERACTION_END";
                break;
            }
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:{
                str = "TYPE_TOUCH_INTERACTION_START";
                break;
            }

            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:{
                str = "TYPE_VIEW_CONTEXT_CLICKED";
                break;
            }

            default:{
                str = "" + event.getEventType();
                break;
            }

        }
        return str;
    }

    /**
     * Only clears the static reference; mApps and the other instance fields are left as they are.
     */
    private void release(){
        sInstance = null;
    }

}
