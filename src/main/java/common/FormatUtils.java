package common;

import app.util.FileUtils;

public class FormatUtils {

    public static String formatSize(long bytes) {
        return FileUtils.formatSize(bytes);
    }
}
