/*
 * Stand-in for the deployment toolkit's path helper (the toolkit can't be had here).
 */
package com.midadex.soleng.eac.toolkit.utils;

import java.io.File;

public class PathUtils {

    /**
     * An absolute path is returned unchanged; a relative one is resolved against baseDir.
     */
    public static String getAbsolutePath(String baseDir, String path) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return file.getPath();
        }
        return new File(baseDir, path).getAbsolutePath();
    }
}
