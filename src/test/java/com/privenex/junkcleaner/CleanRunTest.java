package com.privenex.junkcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.privenex.junkcleaner.db.ExceptionAppDB;
import com.privenex.junkcleaner.logic.ActionController;
import com.privenex.junkcleaner.logic.MainAccessibilityService3;
import com.privenex.junkcleaner.logic.Server;
import com.privenex.junkcleaner.prefs.SettingsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The clean run, from the clean button through Server, the overlay and the accessibility service.
 * The test plays the system: it hands started services their intents, and plays the Settings app
 * by feeding the accessibility service window events whose node trees hold its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanRunTest {
    private static final String SETTINGS = "com.android.settings";

    private Application mApp;
    private ShadowApplication mShadowApp;
    private ActivityController<MainActivity> mActivity;
    private MainAccessibilityService3 mA11y;
    private ServiceController<Server> mServer;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        mApp = (Application) App.getContext();
        mShadowApp = shadowOf(mApp);
        TestEnv.install("com.example.alpha", "Alpha", false, 0);
        TestEnv.install("com.example.beta", "Beta", false, 0);
    }

    @After
    public void tearDown() {
        if (mActivity != null) {
            mActivity.pause().stop().destroy();
        }
        if (mServer != null) {
            mServer.destroy();
        }
    }

    @Test
    public void cleanAsksForTheOverlayThenTheAccessibilityPermission() {
        openMainScreen();
        clickClean();
        assertPermissionDialogOpens(R.string.perm_overlayMsg, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

        TestEnv.grantOverlay();
        clickClean();
        assertPermissionDialogOpens(R.string.perm_accessibilityMsg, Settings.ACTION_ACCESSIBILITY_SETTINGS);
        assertNull(mShadowApp.peekNextStartedService());
    }

    @Test
    public void cleanRunClearsEachAppsCacheBehindTheOverlay() {
        startRun();
        Notification notification = shadowOf(mServer.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        View overlay = waitForOverlay();
        List<String> opened = new ArrayList<>();
        for (int app = 0; app < 2; app++) {
            Intent appInfo = mShadowApp.getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
            opened.add(appInfo.getData().getSchemeSpecificPart());
            settingsClicks("Storage");
            settingsClicks("Clear cache");
            shadowOf(Looper.getMainLooper()).idle();
            String label = app == 0 ? "33%" : "66%";
            assertEquals(label, overlay.findViewById(R.id.progress).getContentDescription());
            assertEquals(opened.get(app).equals("com.example.alpha") ? "Alpha" : "Beta",
                    ((TextView) overlay.findViewById(R.id.app_name)).getText().toString());
        }
        assertTrue(opened.contains("com.example.alpha") && opened.contains("com.example.beta"));
        assertEquals("package:" + SETTINGS, mShadowApp.getNextStartedActivity().getDataString());
        settingsClicks("Force stop");
        settingsClicks("OK");

        finishRun();
        assertTrue(overlays().isEmpty());
        assertEquals(MainActivity.class.getName(), mShadowApp.getNextStartedActivity().getComponent().getClassName());
        assertTrue(ExceptionAppDB.exists("com.example.alpha"));
        assertTrue(ExceptionAppDB.exists("com.example.beta"));
        assertFalse(ExceptionAppDB.exists(SETTINGS));
    }

    @Test
    public void closeButtonStopsTheTasksAndGoesHome() {
        startRun();
        View overlay = waitForOverlay();
        overlay.findViewById(R.id.close).performClick();

        finishRun();
        assertTrue(shadowOf(mA11y).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME));
        assertTrue(overlays().isEmpty());
        AccessibilityNodeInfo storage = button("Storage");
        sendWindow(storage);
        assertTrue(shadowOf(storage).getPerformedActions().isEmpty());
        assertEquals(0, ExceptionAppDB.getCount());
    }

    @Test
    public void nothingToCleanShowsAToastAndNoOverlay() {
        TestEnv.whitelist("com.example.alpha");
        TestEnv.whitelist("com.example.beta");
        startRun();

        finishRun();
        assertEquals(mApp.getString(R.string.msg_cacheEmpty), ShadowToast.getTextOfLatestToast());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void systemAppsWithoutProStartNothing() {
        App.settings().setCleanSystemApps(true);
        startRun();

        TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mApp.getString(R.string.pro_proFeatureDialog_proFeatureMsg), ShadowToast.getTextOfLatestToast());
        assertFalse(ActionController.i().isRunning());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void accessibilityServiceKeepsRecentAppsAndRecoversTheServer() {
        connectAccessibilityService();
        for (String pkg : new String[]{"com.example.alpha", "com.example.beta", "com.example.beta", "com.example.alpha"}) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(pkg);
            mA11y.onAccessibilityEvent(event);
        }
        List<String> expected = new ArrayList<>();
        expected.add("com.example.alpha");
        expected.add("com.example.beta");
        assertEquals(expected, MainAccessibilityService3.getRunningApps());
        assertNull(mShadowApp.peekNextStartedService());

        TestEnv.prefs().edit().putBoolean(SettingsHelper.KEY_PREF_ACTIVATE_SERVER, true).commit();
        connectAccessibilityService();
        assertEquals(Server.ACTION_RECOVER, mShadowApp.getNextStartedService().getAction());
    }

    @Test
    public void serverAppliesTheLanguageSetting() {
        TestEnv.prefs().edit().putString(SettingsHelper.KEY_PREF_LANGUAGE, "de").commit();
        mServer = Robolectric.buildService(Server.class).create();
        assertEquals("de", locale().getLanguage());

        TestEnv.prefs().edit().putString(SettingsHelper.KEY_PREF_LANGUAGE, "fr").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fr", locale().getLanguage());
    }

    private static Locale locale() {
        return App.getContext().getResources().getConfiguration().getLocales().get(0);
    }

    private void openMainScreen() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void clickClean() {
        mActivity.get().findViewById(R.id.clean).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPermissionDialogOpens(int message, String settingsAction) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settingsAction, mShadowApp.getNextStartedActivity().getAction());
    }

    private void connectAccessibilityService() {
        mA11y = Robolectric.buildService(MainAccessibilityService3.class).create().get();
        mA11y.onServiceConnected();
    }

    /** With both permissions: the clean button, then the system starts Server with its intent. */
    private void startRun() {
        TestEnv.grantOverlay();
        TestEnv.enableAccessibilityService();
        connectAccessibilityService();
        openMainScreen();
        clickClean();
        Intent start = mShadowApp.getNextStartedService();
        assertEquals(Server.ACTION_START_ACTIONS, start.getAction());
        mShadowApp.clearNextStartedActivities();
        mServer = Robolectric.buildService(Server.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(mServer.get()).getLastForegroundNotification());
    }

    /** Lets the run end: it asks Server to stop the actions, and Server unloads itself. */
    private void finishRun() {
        TestEnv.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return mShadowApp.peekNextStartedService() != null;
        });
        Intent stop = mShadowApp.getNextStartedService();
        assertEquals(Server.ACTION_STOP_ACTIONS, stop.getAction());
        mServer.withIntent(stop).startCommand(0, 2);
        TestEnv.waitFor(() -> shadowOf(mServer.get()).isStoppedBySelf());
        assertFalse(ActionController.i().isRunning());
    }

    private View waitForOverlay() {
        TestEnv.waitFor(() -> !overlays().isEmpty() && mShadowApp.peekNextStartedActivity() != null);
        return overlays().get(0);
    }

    private List<View> overlays() {
        WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
        List<View> out = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.close) != null) {
                out.add(v);
            }
        }
        return out;
    }

    private static AccessibilityNodeInfo button(String text) {
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setText(text);
        button.setClickable(true);
        button.setEnabled(true);
        return button;
    }

    /** The Settings app shows a window holding the button. */
    private void sendWindow(AccessibilityNodeInfo button) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        shadowOf(root).addChild(button);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(SETTINGS);
        shadowOf(event).setSourceNode(root);
        mA11y.onAccessibilityEvent(event);
    }

    /** The Settings app shows a window with this button, and the app clicks it. */
    private void settingsClicks(String text) {
        AccessibilityNodeInfo button = button(text);
        sendWindow(button);
        assertTrue(shadowOf(button).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
    }
}
