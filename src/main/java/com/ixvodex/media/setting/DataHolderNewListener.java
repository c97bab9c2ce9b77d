/*
 * Called once per load, after the library fields are replaced.
 */
package com.ixvodex.media.setting;

/**
 * Told once the library load is done; called on the loading thread.
 */
public interface DataHolderNewListener {
    void onLoaded();
}
