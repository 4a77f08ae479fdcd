/*
 * Gives subclasses a guarded connection-problem dialog whose buttons either open SettingsActivity
 * for a result or dismiss it. isDialogShown blocks a second dialog while one is up and isOnPause
 * blocks showing while paused; being volatile, writes from another thread are seen. The shown flag
 * is saved in the bundle, and processDialogShown reopens the dialog after recreation.
 */
package com.zenlabex.neoface.watch;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zenlabex.neoface.watch.util.NotificationUtils;

public class ErrorActivity extends FontActivity
{
    protected static final int SETTINGS_CODE = 343;
    protected static final String DIALOG_SHOWN = "DIALOG_SHOWN";
    /**
     * Cleared by either dialog button or through setIsDialogShown, which lets showErrorDialog open
     * a new dialog.
     */
    protected volatile boolean isDialogShown = false;
    protected volatile boolean isOnPause = false;

    public void setIsDialogShown(boolean isDialogShown)
    {
        this.isDialogShown = isDialogShown;
    }

    /**
     * A call while paused or while a dialog is up is dropped, not queued.
     */
    public void showErrorDialog()
    {
        if(!isDialogShown && !isOnPause)
        {
            doCreateConnectionProblemDialog();
            isDialogShown = true;
        }
    }

    protected void doCreateConnectionProblemDialog()
    {
        NotificationUtils.createOpenSettingsDialog(
                ErrorActivity.this,
                new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int id)
                    {
                        startSettingsActivity();
                        isDialogShown = false;
                    }
                },
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        isDialogShown = false;
                    }
                }
        ).show();
    }

    protected void startSettingsActivity()
    {
        final Intent settingsIntent = new Intent(ErrorActivity.this, SettingsActivity.class);
        startActivityForResult(settingsIntent, SETTINGS_CODE);
    }

    /**
     * Expects a non-null bundle, such as the one passed to onCreate on recreation.
     */
    protected void processDialogShown(Bundle savedInstanceState)
    {
        isDialogShown = savedInstanceState.getBoolean(DIALOG_SHOWN);
        if(isDialogShown)
        {
            isDialogShown = false; //reset so that showErrorDialog() shows the dialog again
            showErrorDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DIALOG_SHOWN, isDialogShown);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isOnPause = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isOnPause = false;
    }

}
