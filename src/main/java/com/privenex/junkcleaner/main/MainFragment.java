/*
 * Drives the main screen: a list of apps fed by a loader, a list of installed apps with cache or
 * storage figures, and a clean button. The add button opens a multi-select dialog whose entries
 * come from InstalledAppsFactory: user and system apps minus those already in ExceptionAppDB.
 * ItemSelectionListenerImp saves the chosen apps to that database and then reloads the loader
 * list. readCache fills the installed-apps list and the arc gauge: on API 26 and above it lists
 * packages on a HandlerThread that lives from onStart to onStop, and below that it runs a
 * ReadCacheTask whose callbacks this fragment receives. Clean needs overlay permission, then the
 * accessibility service, before ServerManager.startActions runs, and an ExceptionListChangedEvent
 * delivered between onResume and onPause reloads both lists.
 */
package com.privenex.junkcleaner.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.privenex.junkcleaner.App;
import com.privenex.junkcleaner.MainActivity;
import com.privenex.junkcleaner.R;
import com.privenex.junkcleaner.db.AppEntity;
import com.privenex.junkcleaner.db.ExceptionAppDB;
import com.privenex.junkcleaner.events.ExceptionListChangedEvent;
import com.privenex.junkcleaner.logic.CacheReader;
import com.privenex.junkcleaner.logic.IClientController;
import com.privenex.junkcleaner.logic.MemoryUtil;
import com.privenex.junkcleaner.logic.ReadCacheTask;
import com.privenex.junkcleaner.logic.ServerManager;
import com.privenex.junkcleaner.logic.SystemUtil;
import com.privenex.junkcleaner.model.TargetAppEntry;
import com.privenex.junkcleaner.permission.OverlayPermission;
import com.privenex.junkcleaner.pro.ProHelper;
import com.privenex.junkcleaner.shared.DividerItemDecoration;
import com.privenex.junkcleaner.ui.listDialog.DefaultListDialog;
import com.privenex.junkcleaner.ui.listDialog.Entry;
import com.privenex.junkcleaner.utils.FeatureUtil;
import com.privenex.junkcleaner.utils.PermissionManager;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<TargetAppEntry>>, ReadCacheTask.Listener {
    /**
     * Tag passed to LogHelper for this fragment's log lines.
     */
    public static String TAG = MainFragment.class.getSimpleName();


    /**
     * The one loader id, shared by initLoader, getLoader in refreshList and destroyLoader, so all
     * three address the same TargetAppsLoader.
     */
    protected static final int LOADER_ID = 1;

    protected TargetAppsAdapter mAdapter;
    protected InstalledAppsAdapter mInstalledAppsAdapter;

    /**
     * Rebuilt on every add-button press; onResume re-adds the selection listener to it and onPause
     * dismisses it if it is showing.
     */
    protected DefaultListDialog mInstalledAppsDialog;
    protected ItemSelectionListenerImp mItemSelectionListener;
    protected InstalledAppsFactory mInstalledAppsFactory;
    protected RecyclerView mInstalledAppsListView;

    protected AppCompatDialog mRequestAccessibilityPermissionDialog;
    AppCompatDialog mRequestOverlayPermissionDialog;


    protected Handler mUiHandler;
    protected FloatingActionButton mAddBtn;
    protected RecyclerView mListView;
    protected ImageView mClean;
    protected IClientController mClientController;

    Context mContext;

    ArcProgress mCacheProgress;
    TextView mCacheSizeView;


    /**
     * Used only below API 26; each readCache replaces it with a fresh task.
     */
    ReadCacheTask mReadCacheTask;


    /**
     * The background thread and its handler are created in onStart and cleared in onStop, and the
     * API 26+ branch of readCache posts to mAsyncHandler. They are volatile, so a write from one
     * thread is visible to any other thread that reads them.
     */
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;

    public MainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The application context is stored so that later resource, label and formatting calls do
        // not hold the activity.
        mContext = getActivity().getApplicationContext();

        mUiHandler = new Handler();


        // These two helpers copy mContext in their constructors, so they must be built after
        // mContext is assigned above, or they would capture null.
        mInstalledAppsFactory = new InstalledAppsFactory(this);
        mItemSelectionListener = new ItemSelectionListenerImp(this);
        mRequestAccessibilityPermissionDialog =
                PermissionManager.createRequestAccessibilityPermissionDialog(this);
        mRequestOverlayPermissionDialog =
                PermissionManager.createRequestOverlayPermissionDialog(this);
        // The hosting activity must implement IClientController, or this cast throws
        // ClassCastException; the system-apps switch uses it to reach the upgrader.
        mClientController = (IClientController) getActivity();


    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initView(view);
        return view;
    }

    protected void initView(View view) {
        mListView = view.findViewById(R.id.list);
        mAddBtn = view.findViewById(R.id.add);
        mInstalledAppsListView = view.findViewById(R.id.installed_apps_list);
        mCacheProgress = view.findViewById(R.id.ram_progress);
        mClean = view.findViewById(R.id.clean);

        SwitchCompat userOpt = view.findViewById(R.id.user_apps);
        SwitchCompat systemOpt = view.findViewById(R.id.system_apps);

        TextView whitelistTitle = view.findViewById(R.id.whitelist_title);
        TextView installedAppsTitle = view.findViewById(R.id.installed_apps_title);
        mCacheSizeView = view.findViewById(R.id.free_cache);
        TextView freeCacheLabel = view.findViewById(R.id.free_cache_label);


        // The gauge starts empty with max 0 and no suffix. Below API 26, onReadCacheProgress later
        // sets the max to the app count. On API 26 and above the label switches to storage wording
        // and a percent suffix, matching the 0 to 100 value set in readCache.
        mCacheProgress.setSuffixText("");
        mCacheProgress.setProgress(0);
        mCacheProgress.setMax(0);
        if (Build.VERSION.SDK_INT >= 26) {
            freeCacheLabel.setText(mContext.getResources().getString(R.string.uiMain_freeStorage));
            mCacheProgress.setSuffixText("%");
            mCacheProgress.setBottomText(mContext.getResources().getString(R.string.uiMain_storage));
        }

        mAdapter = new TargetAppsAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setHasFixedSize(true);
        mListView.setLayoutManager(new LinearLayoutManager(mContext));
        mListView.addItemDecoration(new DividerItemDecoration(getActivity(),LinearLayoutManager.VERTICAL));

        // Both lists register for context menus on the fragment.
        registerForContextMenu(mListView);

        mInstalledAppsAdapter = new InstalledAppsAdapter(getActivity());
        mInstalledAppsListView.setAdapter(mInstalledAppsAdapter);
        mInstalledAppsListView.setHasFixedSize(true);
        mInstalledAppsListView.setLayoutManager(new LinearLayoutManager(mContext));
        mInstalledAppsListView.addItemDecoration(new DividerItemDecoration(getActivity(),LinearLayoutManager.VERTICAL));
        registerForContextMenu(mInstalledAppsListView);


        // setFontFeatureSettings exists only from API 21, so the small-caps titles are applied
        // there and skipped on older devices.
        if (Build.VERSION.SDK_INT >= 21 ) {
            whitelistTitle.setFontFeatureSettings("smcp");
            installedAppsTitle.setFontFeatureSettings("smcp");
        }


        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectApp();
            }
        });

        mClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startActions runs only when checkCleanConstraints returns true; otherwise that
                // method has already shown a permission dialog.
                if (checkCleanConstraints()) {
                    ServerManager.startActions();
                }
            }
        });


        // If both categories were off, user apps are switched on, so at least one category is
        // always selected when the switches are set below.
        if (!App.settings().getCleanUserApps() && !App.settings().getCleanSystemApps()) {
            App.settings().setCleanUserApps(true);
        }

        userOpt.setChecked(App.settings().getCleanUserApps());
        // Without pro the system switch is shown unchecked whatever is stored; the stored setting
        // itself is left unchanged here.
        if (!App.isPro()) {
            systemOpt.setChecked(false);
        } else {
            systemOpt.setChecked(App.settings().getCleanSystemApps());
        }



        userOpt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.settings().setCleanUserApps(isChecked);
                // The re-read is posted to the UI handler, so it runs after this listener returns
                // rather than inside the switch callback.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        readCache();
                    }
                });
                
            }
        });
        systemOpt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning system apps on without pro shows the restriction alert with an upgrade
                // action and flips the switch back. That setChecked(false) fires this listener
                // again with isChecked false, so the else branch then stores false and re-reads
                // the cache.
                if (isChecked && !App.isPro()) {

                    ProHelper.alertProFeatureRestriction(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            mClientController.upgrader().upgrade();
                        }
                    });
                    buttonView.setChecked(false);
                } else {

                    App.settings().setCleanSystemApps(isChecked);
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            readCache();
                        }
                    });
                }

            }
        });

    }

    /**
     * Refreshes the installed-apps list and the gauge using the current user/system settings,
     * leaving out every package in ExceptionAppDB.
     */
    private void readCache() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Package listing and the database read run on the background thread, and the results
            // go back to the UI handler for the view updates.
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<String> apps = SystemUtil.getInstalledApps(mContext, App.settings().getCleanSystemApps(), true);
                    List<AppEntity> exceptions = ExceptionAppDB.getAll();
                    for(AppEntity e: exceptions) {
                        // List.remove(Object) drops only the first matching package name, so a
                        // package listed twice would keep one copy.
                        apps.remove(e.getPackage());
                    }

                    final List<CacheReader.CacheInfo> list = new ArrayList<>();
                    for (String s : apps) {
                        // Every entry gets size -1L; this branch reads no per-app cache size.
                        list.add(new CacheReader.CacheInfo(s, -1L));
                    }

                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Here the gauge is a percentage out of 100 and the text shows
                            // available internal storage, formatted by Formatter.formatFileSize
                            // (for example "1.20 GB").
                            mCacheProgress.setMax(100);
                            mCacheProgress.setProgress(MemoryUtil.getUsedMemoryPercent());
                            mCacheSizeView.setText(Formatter.formatFileSize(mContext,MemoryUtil.getAvailableInternalStorageSizeInBytes()));
                            mInstalledAppsAdapter.setData(list);
                        }
                    });
                }
            });
        } else {
            // The previous task is cancelled and its listener cleared, so late callbacks from it
            // no longer reach this fragment and overwrite the new task's figures.
            if (mReadCacheTask != null) {
                mReadCacheTask.cancel(true);
                mReadCacheTask.setListener(null);
            }

            mReadCacheTask = new ReadCacheTask(mUiHandler);
            mReadCacheTask.setListener(this);
            mReadCacheTask.enableUserApps(App.settings().getCleanUserApps());
            mReadCacheTask.enableSystemApps(App.settings().getCleanSystemApps());
            // Each exception package is passed to the task to be ignored, so its cache is neither
            // counted nor listed.
            List<AppEntity> exceptions = ExceptionAppDB.getAll();
            for(AppEntity e: exceptions) {
                mReadCacheTask.ignoreApp(e.getPackage());
            }
            mReadCacheTask.execute();
        }

    }

    /**
     * Checks run in a fixed order and show at most one dialog: overlay permission first, then the
     * accessibility service. The method returns true only when both are in place, with no dialog
     * shown.
     */
    public boolean checkCleanConstraints() {
        boolean ok = false;
        if (!OverlayPermission.hasOverlayPermissionGranted()) {
            mRequestOverlayPermissionDialog.show();
        } else if (!FeatureUtil.isAccessibilityServiceEnabled()) {
            mRequestAccessibilityPermissionDialog.show();
        } else {
            ok = true;
        }

        return ok;
    }


    /**
     * Reloads the target list through the loader and re-reads the cache, so a package added to or
     * removed from the exception list shows up in both places.
     */
    public void onEvent(ExceptionListChangedEvent event) {
        refreshList();
        readCache();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG, "onActivityCreated");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(ProHelper.getAppTitle(mContext));
        // Initialize the loader
        getLoaderManager().initLoader(LOADER_ID, null, this);
        // initLoader has just registered the loader, so this forceLoad finds it and starts a load
        // right away.
        refreshList();

        Intent intent = getActivity().getIntent();
        if (intent != null) {
             // An intent with ACTION_CHECK_PERMISSIONS runs the permission checks at once, showing
             // the first missing permission's dialog.
             if (MainActivity.ACTION_CHECK_PERMISSIONS.equals(intent.getAction())) {
                 checkCleanConstraints();
             }
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        // The thread starts here, before onResume, so mAsyncHandler exists when onResume calls
        // readCache.
        startBackgroundThread();

    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");

        // The dialog can outlive a pause, so the selection listener is attached again to any
        // existing instance.
        if (mInstalledAppsDialog != null) {
            mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        }
        // registerSticky also delivers the latest sticky event of a subscribed type straight away,
        // which runs onEvent once on resume if such an event was posted.
        EventBus.getDefault().registerSticky(this);

        readCache();
        refreshList();

    }

    @Override
    public void onPause() {
        // Every open dialog is dismissed before the pause, so none is left showing over a paused
        // fragment.
        if (mRequestAccessibilityPermissionDialog.isShowing()) {
            mRequestAccessibilityPermissionDialog.dismiss();
        }
        if (mRequestOverlayPermissionDialog.isShowing()) {
            mRequestOverlayPermissionDialog.dismiss();
        }

        if (mInstalledAppsDialog != null && mInstalledAppsDialog.isShowing()) {
            mInstalledAppsDialog.dismiss();
        }

        super.onPause();
        LogHelper.log(TAG, "onPause");

        // Unregistering here pairs with registerSticky in onResume, so events arrive only while
        // the fragment is resumed.
        EventBus.getDefault().unregister(this);


    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.log(TAG, "onStop");
        // The running task's listener is cleared, so its progress and completion callbacks stop
        // updating views after the fragment stops.
        if (mReadCacheTask != null) {
            mReadCacheTask.setListener(null);
        }

        stopBackgroundThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");

        getLoaderManager().destroyLoader(LOADER_ID);

    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_target_apps, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * A new HandlerThread is made on every start, and the handler is bound to its looper, so
     * posted work runs in order on that thread.
     */
    private void startBackgroundThread() {
        try {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        } catch (Exception e) {
            LogHelper.logx(e);
        }

    }

    private void stopBackgroundThread() {
        try {
            if (mThread != null) {
                // quitSafely (API 18+) lets messages already due finish before the looper ends,
                // while quit drops pending messages. join then waits for the thread to exit before
                // both references are cleared.
                if (Build.VERSION.SDK_INT >= 18) {
                    mThread.quitSafely();
                } else {
                    mThread.quit();
                }
                mThread.join();
                mThread = null;
            }

            if (mAsyncHandler != null) {
                mAsyncHandler = null;
            }

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * True only while the fragment is attached and added, and its activity exists and is not
     * finishing; selectApp checks it before showing the dialog.
     */
    boolean isUiAvailable() {
        Activity activity = getActivity();
        return activity != null &&
                !activity.isFinishing() &&
                !this.isDetached() &&
                !this.isRemoving() &&
                this.isAdded();
    }

    protected void refreshList() {
        // forceLoad reloads even when the loader already has data; before initLoader has run,
        // getLoader returns null and only a log line is written.
        if (getLoaderManager().getLoader(LOADER_ID) != null) {
            getLoaderManager().getLoader(LOADER_ID).forceLoad();
        } else {
            LogHelper.log(TAG, "getLoader null");
        }
    }

    /**
     * Each press builds a fresh multi-select dialog with the themed style and the shared factory
     * and listener. It is shown only when isUiAvailable holds, so a detached or finishing fragment
     * never shows it.
     */
    protected void selectApp() {
        int theme = ThemeHelper.getResourceId(getActivity(),
                R.attr.customDynamicDialog);
        String title = mContext.getResources().getString(R.string.uiApps_dialogTitle);

        mInstalledAppsDialog = new DefaultListDialog(title, mInstalledAppsFactory);

        mInstalledAppsDialog.setTheme(theme);
        mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        mInstalledAppsDialog.setSelectionMode(DefaultListDialog.SELECTION_MODE_MULTIPLE);
        FragmentManager fm = getFragmentManager();
        if (isUiAvailable()) {
            mInstalledAppsDialog.show(fm, null);
        }

    }

    /**
     * A null package is skipped. The method returns true in every case, including a null package.
     */
    protected boolean addApp(String app) {
        if (app != null) {
            ExceptionAppDB.add(new AppEntity(app));
        }
        return true;
    }

    /**
     * Called when a new Loader needs to be created.
     */
    @Override
    public Loader<List<TargetAppEntry>> onCreateLoader(int id, Bundle args) {
        LogHelper.log("onCreateLoader");
        return new TargetAppsLoader(getActivity());
    }

    /**
     * Called when a previously created loader has finished its load.
     */
    @Override
    public void onLoadFinished(Loader<List<TargetAppEntry>> loader, List<TargetAppEntry> data) {
        LogHelper.log("onLoadFinished");
        // The loaded TargetAppEntry list replaces the adapter's data; onLoaderReset passes null to
        // clear it.
        mAdapter.setData(data);
    }

    /**
     * Called when a previously created loader is being reset, and thus
     * making its data unavailable.
     */
    @Override
    public void onLoaderReset(Loader<List<TargetAppEntry>> loader) {
        mAdapter.setData(null);
    }


    @Override
    public void onReadCachePreStart(int max) {
    }

    /**
     * Progress is treated as a fraction of the app count. For example, 0.25 with 40 apps sets the
     * gauge max to 40 and its value to 10, and the text shows the running total cache. The view
     * work is posted to the UI handler, and the calling thread then sleeps 5 ms after each report.
     */
    @Override
    public void onReadCacheProgress(final float progress, CacheReader.CacheInfo cacheInfo, final CacheReader cacheReader) {

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCacheProgress.getMax() != cacheReader.getAppCount()) {
                    mCacheProgress.setMax(cacheReader.getAppCount());
                }
                int p = (int)(progress * cacheReader.getAppCount() );
                mCacheProgress.setProgress(p);
                mCacheSizeView.setText(Formatter.formatFileSize(mContext, cacheReader.getTotalCache()));

            }
        });
        LangHelper.sleep(5L);

    }

    @Override
    public void onReadCacheCompleted(final CacheReader cacheReader) {
        LogHelper.log(TAG, "onReadCacheCompleted " + Formatter.formatFileSize(mContext, cacheReader.getTotalCache()));
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mCacheSizeView.setText(Formatter.formatFileSize(mContext, cacheReader.getTotalCache()));

                // With no apps, no progress callback set the gauge, so it is set to 0 explicitly.
                if (cacheReader.getAppCount() == 0) {
                    mCacheProgress.setProgress(0);
                }
                List<CacheReader.CacheInfo> data = cacheReader.getCacheInfoList();
                // Sorted largest first before display, so the apps with the most cache head the
                // list.
                Collections.sort(data, SIZE_COMPARATOR);
                mInstalledAppsAdapter.setData(data);
            }
        });
    }
    /**
     * Perform alphabetical comparison of application entry objects.
     */
    protected static final Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {
        // A Collator for the default locale compares titles by locale rules rather than raw
        // character codes.
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(Entry object1, Entry object2) {
            return sCollator.compare(object1.getTitle(), object2.getTitle());
        }
    };

    /**
     * Long.compareTo returns the sign directly, so the result cannot overflow the way an int cast
     * of a long difference could.
     */
    protected static final Comparator<CacheReader.CacheInfo> SIZE_COMPARATOR = new Comparator<CacheReader.CacheInfo>() {
        @Override
        public int compare(CacheReader.CacheInfo object1, CacheReader.CacheInfo object2) {
            // Larger sizes sort first: sizes 300 and 100 compare 100 with 300, giving -1, so the
            // 300 entry comes before the 100 entry.
            return Long.valueOf(object2.size).compareTo(object1.size);
        }
    };

    /**
     * Supplies icons and entries to the installed-apps dialog. The fragment is held only through a
     * WeakReference, so once the fragment is gone or not added, icons are null and buildEntries
     * returns null.
     */
    static class InstalledAppsFactory implements DefaultListDialog.EntryFactory {
        Context mContext;
        WeakReference<MainFragment> mOuterPtr;

        public InstalledAppsFactory(MainFragment fragment) {
            mContext = fragment.mContext;
            mOuterPtr = new WeakReference<MainFragment>(fragment);
        }

        @Override
        public Drawable buildIcon(Entry entry) {
            final MainFragment outer = mOuterPtr.get();
            Drawable icon = null;

            if (outer != null && outer.isAdded()) {
                String pkg = entry.getId();
                // The entry id is the package name, so the icon is looked up by package.
                icon = PackageHelper.getAppIcon(outer.mContext, pkg);
            }
            return icon;
        }

        @Override
        public Drawable buildEndIcon(Entry entry) {
            return null;
        }

        /**
         * Builds a user-apps header followed by user apps, then a system-apps header followed by
         * system apps, each group sorted by title. Packages already in ExceptionAppDB and null
         * names are skipped.
         */
        @Override
        public List<Entry> buildEntries() {


            final MainFragment outer = mOuterPtr.get();

            List<Entry> entries = null;
            if (outer != null && outer.isAdded()) {
                List<Entry> usersEntries = new ArrayList<>();
                List<Entry> systemEntries = new ArrayList<>();

                entries = new ArrayList<>();
                List<String> usersApps = SystemUtil.getUserApps(mContext, true);
                List<String> systemApps = SystemUtil.getSystemApps(mContext, true);

                // The exception packages are collected once into a list of names, so each app is
                // checked with a plain contains.
                List<AppEntity> ex = ExceptionAppDB.getAll();
                List<String> exceptionPkgs = new ArrayList<>();
                for (AppEntity e : ex) {
                    exceptionPkgs.add(e.getPackage());
                }

                // A single-argument Entry acts as a category header and carries only the category
                // title.
                entries.add(new Entry(mContext.getString(R.string.uiApps_cat_user)));
                for (int i = 0; i < usersApps.size(); i++) {
                    String pkg = usersApps.get(i);
                    if (pkg != null && !exceptionPkgs.contains(pkg)
                         ) {
                        String appName = PackageHelper.getAppLabel(mContext, pkg);
                        // An app with an empty label is listed under its package name instead, so
                        // no entry has a blank title.
                        if (appName.isEmpty()) {
                            appName = pkg;
                        }
                        usersEntries.add(new Entry(pkg, appName));
                    }
                }
                Collections.sort(usersEntries, ALPHA_COMPARATOR);
                entries.addAll(usersEntries);

                entries.add(new Entry(mContext.getString(R.string.uiApps_cat_system)));
                for (int i = 0; i < systemApps.size(); i++) {
                    String pkg = systemApps.get(i);
                    if (pkg != null && !exceptionPkgs.contains(pkg)) {
                        String appName = PackageHelper.getAppLabel(mContext, pkg);
                        if (appName.isEmpty()) {
                            appName = pkg;
                        }
                        systemEntries.add(new Entry(pkg, appName));
                    }
                }
                Collections.sort(systemEntries, ALPHA_COMPARATOR);
                entries.addAll(systemEntries);
            }
            return entries;

        }

    }

    /**
     * Saves dialog selections to the exception database and then reloads the target list, but only
     * while the weakly held fragment still exists and is added.
     */
    static class ItemSelectionListenerImp implements DefaultListDialog.ItemSelectionListener {
        Context mContext;
        WeakReference<MainFragment> mOuterPtr;

        public ItemSelectionListenerImp(MainFragment fragment) {
            mContext = fragment.mContext;
            mOuterPtr = new WeakReference<MainFragment>(fragment);
        }

        @Override
        public void onItemSelected(Entry entry) {
            String pkg = entry.getId();
            LogHelper.log("onItemSelected " + pkg);
            final MainFragment outer = mOuterPtr.get();

            if (outer != null && outer.isAdded()) {
                outer.addApp(pkg);
                outer.refreshList();
            }
        }

        @Override
        public void onItemsSelected(List<Entry> items) {
            LogHelper.log("onItemsSelected ");


            final MainFragment outer = mOuterPtr.get();

            if (outer != null && outer.isAdded()) {
                // Each selected id goes through addApp, and the loop stops at the first false. One
                // refreshList follows the whole batch, so three picks cause a single reload rather
                // than three.
                boolean ret = true;
                for (Entry item : items) {
                    ret = outer.addApp(item.getId());
                    if (!ret) break;
                }
                outer.refreshList();
            }

        }

    }
}
