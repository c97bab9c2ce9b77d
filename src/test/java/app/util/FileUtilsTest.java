/*
 * Checks FileUtils.normalizeText: with both flags on it trims, lowercases and strips Vietnamese
 * accents including Đ, so a folded keyword is found inside a folded title; with both off it only
 * trims, and null gives an empty string.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileUtilsTest {

    @Test
    public void normalizeTextFoldsAccentsAndCaseSoSearchesMatch() {
        String keyword = FileUtils.normalizeText("  LẠT ", true, true);
        assertEquals("lat", keyword);
        assertTrue(FileUtils.normalizeText("Đà Lạt Mộng Mơ", true, true).contains(keyword));
        assertEquals("da lat", FileUtils.normalizeText("Đà Lạt", true, true));
        assertEquals("Đà Lạt", FileUtils.normalizeText(" Đà Lạt ", false, false));
        assertEquals("", FileUtils.normalizeText(null, true, true));
    }
}
