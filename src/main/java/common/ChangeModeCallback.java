/*
 * Hears which interval was picked in ChangeModeDialog, after it has been stored.
 */
package common;

import settings.BackgroundSettings;

public interface ChangeModeCallback {
    void onModeSelected(BackgroundSettings.ChangeMode mode);
}
