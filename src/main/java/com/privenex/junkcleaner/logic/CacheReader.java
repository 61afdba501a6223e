/*
 * Collects per-package cache sizes asynchronously and keeps running totals. readCache checks
 * whether a package is a system app, then calls PackageManager's getPackageSizeInfo by reflection
 * with an observer. When the stats arrive, add stores a CacheInfo keyed by package, adjusts the
 * total and the user or system list, and posts onNewItemAdded to the handler given at
 * construction. The synchronized methods share the reader's lock, so results arriving on other
 * threads and reads such as getTotalCache see consistent state. onNewItemAdded does nothing here;
 * a subclass can override it.
 */
package com.privenex.junkcleaner.logic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Handler;
import android.os.RemoteException;

import com.privenex.junkcleaner.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.IndexedHashMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CacheReader {
    public static String TAG = CacheReader.class.getSimpleName();

    private Context mContext;
    private Handler mHandler;
    private IndexedHashMap<String, CacheInfo> mApps;
    private long mTotalCache;
    private List<String> mCachedUserApps;
    private List<String> mCachedSystemApps;


    /**
     * One package's result: the size in bytes as passed in (the observer has already applied its
     * adjustment), plus whether the package was flagged as a system app.
     */
    public static class CacheInfo{
        public String packagename = "";
        public long size = 0;
        public boolean isSystem = false;

        public CacheInfo(String packagename,long size){
            this.packagename = packagename;
            this.size = size;
        }

        public CacheInfo(String packagename,long size, boolean isSystem){
            this.packagename = packagename;
            this.size = size;
            this.isSystem = isSystem;
        }
    }

    public CacheReader(Handler handler){
        mContext = App.getContext();
        mApps = new IndexedHashMap<>();

        this.mHandler = handler;
        mTotalCache = 0;
        mCachedUserApps = new ArrayList<>();
        mCachedSystemApps = new ArrayList<>();

    }

    public void readCache(String packageName){
        LogHelper.log(TAG, "readCache " + packageName);
        readAppCacheImpl(packageName);
    }


    public synchronized List<CacheInfo> getCacheInfoList(){
        return new ArrayList<>(mApps.values());
    }

    /**
     * Resets the map, the total and the user and system lists.
     */
    public synchronized void  clear(){
        mApps.clear();
        mTotalCache = 0;
        mCachedUserApps.clear();
        mCachedSystemApps.clear();


    }


    public synchronized int getAppCount(){
        return mApps.size();
    }

    public synchronized void add(CacheInfo entity){
        // Re-adding a package first backs out the old entry: its size leaves the total, and its
        // name leaves whichever list the new entry's flag selects. Example: old 5000, new 3000
        // gives a total change of -5000 then +3000.
        CacheInfo existing = mApps.get(entity.packagename);

        if(existing!=null){
            // same package reported again: drop the previous entry's size and listing
            mTotalCache  -= existing.size;

            if(entity.isSystem && mCachedSystemApps.contains(entity.packagename)){
                mCachedSystemApps.remove(entity.packagename);
            }

            if(!entity.isSystem && mCachedUserApps.contains(entity.packagename)){
                mCachedUserApps.remove(entity.packagename);
            }

        }

        LogHelper.log(TAG, "add cacheinfo size  "+entity.size);


        // Zero-size packages are still stored in the map and announced, but they add nothing to
        // the total and are put in neither list.
        if(entity.size>0) {
            mTotalCache  += entity.size;
            if(entity.isSystem){
                mCachedSystemApps.add(entity.packagename);
            }else {
                mCachedUserApps.add(entity.packagename);
            }
        }

        mApps.put(entity.packagename, entity);

        // The position is computed while holding the lock; the callback itself runs later on the
        // handler's thread.
        notifyNewItem(entity, mApps.size()-1);
    }



    public synchronized long getTotalCache(){
        return mTotalCache;
    }

    public synchronized List<String> getCachedApps(){
        List<String> apps = new ArrayList<>();
        apps.addAll(mCachedUserApps);
        apps.addAll(mCachedSystemApps);
        return apps;
    }

    /**
     * Returns the internal list itself, without taking the lock; getCachedApps instead returns a
     * copy, with user names before system names.
     */
    public List<String> getCachedUserApps(){
        return mCachedUserApps;
    }

    public List<String> getCachedSystemApps(){
        return mCachedSystemApps;
    }

    // adapter notification
    protected void onNewItemAdded(CacheInfo entity, int position){


    }
    private void notifyNewItem(final CacheInfo entity, final int position){
        mHandler.post(new Runnable() {
            public void run() {
                onNewItemAdded(entity, position);
            }
        });
    }


    private void readAppCacheImpl(String packageName) {

        PackageManager packageManager = mContext.getPackageManager();
        boolean isSystemApp = false;
        try {
            ApplicationInfo appInfo= packageManager.getApplicationInfo(packageName, 0);
            // FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP marks the package as system. If the lookup
            // throws, the package is treated as a user app and sizing still runs.
            if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0){
                isSystemApp = true;
            }else if((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)  != 0 ){
                isSystemApp = true;
            }
        } catch (Exception e){
            LogHelper.logx(e);
        }


        callGetPackageSizeInfo(packageManager, packageName, isSystemApp);
    }

    private void callGetPackageSizeInfo(PackageManager packageManager, String packageName, boolean isSystemApp) {

        Method getPackageSizeInfoMethod;

        try {
            // hidden API, reached through reflection
            getPackageSizeInfoMethod = packageManager.getClass().getMethod("getPackageSizeInfo",String.class,IPackageStatsObserver.class);
            final boolean finalIsSystem = isSystemApp;
            // The observer is called later on a binder thread. add runs there, under the reader's
            // lock, and only the UI notification goes through the handler.
            getPackageSizeInfoMethod.invoke(packageManager, packageName, new IPackageStatsObserver.Stub() {
                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                        throws RemoteException {
                    // Cache size plus external code size, minus 12 KiB when the sum is at least
                    // that large: 20480 bytes becomes 8192, while 10000 stays 10000.
                    long size =  pStats.cacheSize+pStats.externalCodeSize;
                    if(size>=12*1024) {
                        size-=12*1024;
                    }

                    // Uses the package name from the stats rather than the requested one, and
                    // ignores the succeeded flag.
                    add(new CacheInfo(pStats.packageName,size,finalIsSystem));

                }
            });
        }
        catch (Exception e){
            // Reflection or invocation failures are only logged; no CacheInfo is added for that
            // package.
            LogHelper.logx(e);
        }
    }






}
