/*
 * Extracts every entry of a password-protected zip into a folder with zip4j; a null password
 * throws before the archive is opened.
 */
package com.share.sdk.utils;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipHelper {

    public static void extract(String zipPath, String destDir, String password) throws ZipException {
        new ZipFile(zipPath, password.toCharArray()).extractAll(destDir);
    }
}
