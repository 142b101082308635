package com.drabetix.clapp.dataAccess.importexport;

import android.content.Context;

/**
 * Defines the communications between the Backup/Restore functionality and the UI that kicked them off.
 *
 */
public interface BackupRestoreCallback {
    /**
     * Called when the task has finished.
     *
     * param result - true if the operation succeeded; otherwise false
     */
    void hasFinished(boolean result);

    /**
     * Provides the context the operation works with.
     *
     * @return the context of the UI that kicked off the operation
     */
    Context getContext();
}
