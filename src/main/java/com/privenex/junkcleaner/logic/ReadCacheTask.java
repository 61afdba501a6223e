/*
 * Gathers the package names of installed user apps, system apps or both on a background thread,
 * drops ignored packages, and passes each name to a CacheReader subclass that reports progress and
 * completion to a Listener. The flags and the ignore list are read once in doInBackground, so the
 * setters must be called before execute(). onReadCachePreStart fires from the worker thread with
 * the package count. Progress and completion come from MyCacheReader.onNewItemAdded, where each
 * item's index is measured against mParamCount. onPostExecute reports completion itself only when
 * nothing was queued, because no item callback would then fire.
 */
package com.privenex.junkcleaner.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.privenex.junkcleaner.App;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class ReadCacheTask extends AsyncTask<Void,Void,Long> {
    public interface Listener{
        public void onReadCacheProgress(float progress, CacheReader.CacheInfo item, CacheReader reader);
        public void onReadCacheCompleted(CacheReader reader);
        public void onReadCachePreStart(int total);
    }

    MyCacheReader mCacheReader;
    Handler mHandler;
    Listener mListener;
    /**
     * Number of packages queued in the last run. It is the progress divisor, and its last index
     * marks completion.
     */
    int mParamCount = 0;
    boolean mEnableUserApps = false;
    boolean mEnableSystemApps = false;
    List<String> mExceptionList ;


    public ReadCacheTask(Handler handler){
        mHandler = handler;
        mExceptionList = new ArrayList<>();
    }


    public void setListener(Listener listener){
        mListener = listener;
    }

    public void enableUserApps(boolean enable){
        mEnableUserApps = enable;
    }

    public void enableSystemApps(boolean enable){
        mEnableSystemApps = enable;
    }

    public void ignoreApps(List<String> packages){
        // Stores the caller's list itself. Later ignoreApp calls add to that same list, an
        // unmodifiable list makes ignoreApp throw, and a null list makes doInBackground throw.
        mExceptionList = packages;
    }

    public void ignoreApp(String packageName){
        mExceptionList.add(packageName);
    }


    @Override
    protected Long doInBackground(Void... params) {
        // Without a handler from the caller, the reader posts through the main looper.
        if(mHandler==null)
            mHandler = new Handler(Looper.getMainLooper());

        mCacheReader = new MyCacheReader(mHandler);
        mCacheReader.clear();

        List<String> listToRead = new ArrayList<>();

        if(mEnableUserApps) {
            // Passing true as withFlagged keeps apps in the stopped state in the list.
            listToRead.addAll(SystemUtil.getUserApps(App.getContext(), true));
        }

        if(mEnableSystemApps) {
            listToRead.addAll(SystemUtil.getSystemApps(App.getContext(), true));
        }

        for (String pkg : mExceptionList){
            // remove(Object) drops only the first matching entry. A name that is not in the list
            // is ignored.
            listToRead.remove(pkg);
        }

        mParamCount = listToRead.size();

        if(mListener!=null){
            mListener.onReadCachePreStart(listToRead.size());
        }

        for (String pkgName : listToRead){
            mCacheReader.readCache(pkgName);
        }


        return null;
    }

    @Override
    protected void onPostExecute(Long aLong) {
        super.onPostExecute(aLong);

        // With zero packages, onNewItemAdded never runs, so completion is reported here instead.
        if(mParamCount==0){
            LogHelper.log("onPostExecute mParamCount == 0  ");
            if(mListener!=null)
                mListener.onReadCacheCompleted(mCacheReader);
        }
    }


    class MyCacheReader extends CacheReader{

        public  MyCacheReader(Handler handler){
            super(handler);
        }

        @Override
        protected void onNewItemAdded(CacheInfo ci, int index) {

            LogHelper.log(TAG, "onNewItemAdded " + ci.packagename+" : "+ci.size);

            if(mListener!=null){
                // Index is zero-based. For example, item index 4 of 10 queued packages gives
                // (4+1)/10 = 0.5.
                float progress = (index+1)/(float)mParamCount;
                mListener.onReadCacheProgress(progress, ci, mCacheReader);

                // With 10 packages, index 9 is the last one and triggers onReadCacheCompleted
                // right after its progress callback.
                if(index==mParamCount-1){
                    if(mListener!=null)
                        mListener.onReadCacheCompleted(mCacheReader);
                }

            }
        }
    }
}
