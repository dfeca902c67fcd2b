/*
 * Strips the extension from a file's short name on request: getName with hideExtension true cuts
 * at the last dot, so "a.tar.gz" becomes "a.tar", while false, as getNameWithExtension passes,
 * returns the short name unchanged.
 */
package com.zalratec.laputa.client.epub.util;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public class FileUtil {
    public static String getNameWithExtension(ZLFile file) {
        return getName(file, false);
    }

    public static String getName(ZLFile file, boolean hideExtension) {
        final String fullName = file.getShortName();
        final int index = fullName.lastIndexOf('.');
        String result;
        if (index == -1) {
            result = fullName;
        } else {
            result = fullName.substring(0, index);
        }
        return hideExtension ? result : fullName;
    }
}
