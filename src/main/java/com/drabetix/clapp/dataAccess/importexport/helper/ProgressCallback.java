package com.drabetix.clapp.dataAccess.importexport.helper;

/**
 * Callback interface that various methods of 'emporting' user data use to interact with the UI
 *
 */
public interface ProgressCallback {
    void setMaxProgress(int max);

    void setProgress(int progress);

    /**
     * The capital S differs from its siblings, and implementers must use this exact name.
     */
    void SetProgressMessage(String message);
}
