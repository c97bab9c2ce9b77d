/*
 * One-method callback that reports which slot of a theme page was chosen.
 */
package app.theme;

public interface ThemeSelectListener {
    /**
     * @param index the slot within the page, 0 to 17
     */
    void onThemeSelect(int index);
}
