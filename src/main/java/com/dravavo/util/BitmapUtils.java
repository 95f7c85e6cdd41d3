package com.dravavo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes image files, and reads VAST time offsets.
 */
public class BitmapUtils {
    private static final Pattern OFFSET = Pattern.compile("(\\d{1,5}):(\\d{1,2}):(\\d{1,2})(\\.\\d+)?");

    /**
     * The file's bitmap, or null when the path is empty, the file is missing or not an image.
     */
    public static Bitmap decodeFile(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Whole seconds of a VAST offset "HH:MM:SS" or "HH:MM:SS.mmm" (the fraction is dropped), or -1
     * when it is not such a time (null, a percentage, minutes or seconds of 60 or more).
     */
    public static int parseOffset(String offset) {
        if (offset == null) {
            return -1;
        }
        Matcher m = OFFSET.matcher(offset);
        if (!m.matches()) {
            return -1;
        }
        int minutes = Integer.parseInt(m.group(2));
        int seconds = Integer.parseInt(m.group(3));
        if (minutes >= 60 || seconds >= 60) {
            return -1;
        }
        return Integer.parseInt(m.group(1)) * 3600 + minutes * 60 + seconds;
    }
}
