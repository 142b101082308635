package com.drabetix.clapp.dataAccess.importexport.helper;

/**
 * Callback interface that various methods of 'emporting' user data use to interact with the UI
 *
 */
public interface ProgressCallback {
    void setMaxProgress(int max);

    void setProgress(int progress);

    void setProgressMessage(String message);
}
