package com.privenex.junkcleaner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.privenex.junkcleaner.logic.IClientController;
import com.privenex.junkcleaner.main.MainFragment;
import com.privenex.junkcleaner.pro.Upgrader;

/**
 * The launcher activity: shows MainFragment under the action bar.
 */
public class MainActivity extends AppCompatActivity implements IClientController {

    /**
     * Opens the main screen to ask for the permissions that a clean run needs.
     */
    public static final String ACTION_CHECK_PERMISSIONS = "com.privenex.junkcleaner.action.checkPermissions";

    private Upgrader mUpgrader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUpgrader = new Upgrader(this);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainFragment())
                    .commit();
        }
    }

    @Override
    public Upgrader upgrader() {
        return mUpgrader;
    }
}
