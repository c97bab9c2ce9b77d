/*
 * Two callbacks: one receives a chosen image File, and the other asks for a new image to be
 * picked.
 */
package app.adapter;

import java.io.File;

public interface ThemeImageListener {
    void onImageSelected(File file);

    void onPickImage();
}
