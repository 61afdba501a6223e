/*
 * Full-screen overlay shown during cache clearing, with a donut progress indicator, the current
 * app's label and a close button. setupView() inflates the layout and wires the button to mark the
 * overlay stopped and notify close listeners. updateProgress() posts to the UI handler, where
 * onProgressUpdated() turns a 0–1 fraction into a percentage and looks up the app label.
 */
package com.privenex.junkcleaner.logic.actions;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.privenex.junkcleaner.R;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.uitasks.UiTaskOverlay;

public class OverlayWaitScreen extends UiTaskOverlay{
    public static String TAG = OverlayWaitScreen.class.getSimpleName();

    DonutProgress mProgressView;
    TextView mAppName;

    public void updateProgress(final float progress, final String task){
        // Progress callbacks arrive from the task manager, so the view changes are posted to the
        // UI handler rather than applied on the caller's thread.
        mUiHandler.post(new Runnable(){
            @Override
            public void run() {
                onProgressUpdated(progress, task);
            }
        });
    }


    @Override
    protected View setupView() {
        super.setupView();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View rootView = inflater.inflate(R.layout.overlay_wait_screen, null, false);
        // A clickable root consumes touches so they do not reach the screen underneath.
        rootView.setClickable(true);

        mAppName = rootView.findViewById(R.id.app_name);
        mProgressView = rootView.findViewById(R.id.progress);
        Button close = rootView.findViewById(R.id.close);
        TextView msg = rootView.findViewById(R.id.msg);

        mProgressView.setMax(100);
        mProgressView.setProgress(0);
        mProgressView.setText(mContext.getResources().getString(R.string.msg_starting));


        close.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // mRunning here is the overlay's own inherited flag, not the action's; the text
                // shows the stopping message until listeners react.
                mRunning = false;
                mProgressView.setText(mContext.getResources().getString(R.string.msg_stopping));
                notifyOnCloseClickedListeners();
            }
        });


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mAppName.setFontFeatureSettings("smcp");

        return rootView;
    }

    protected void onProgressUpdated(float progress, String task){
        // Example: progress 0.375 sets the donut to 37.5 of 100 and the text to "37%", since the
        // int cast truncates.
        mProgressView.setProgress(progress*100);
        mProgressView.setText((int)(100*progress) +"%");

        if(task != null){
            String name = getAppName(task);
            // A failed or unknown label lookup yields an empty name, which leaves the previous
            // label showing.
            if(!name.isEmpty()){
                mAppName.setText(name);
            }
        }
    }

    private String getAppName(String packageName){
        String name = "";
        try {
            name = PackageHelper.getAppLabel(mContext, packageName);
        } catch (Exception e) {

        }
        return name;
    }
}
