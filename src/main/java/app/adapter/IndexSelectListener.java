/*
 * Receives the combined theme index that ThemePagerAdapter reports on selection.
 */
package app.adapter;

public interface IndexSelectListener {
    void onThemeSelected(int index);
}
