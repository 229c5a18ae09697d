/*
 * Builds file and directory paths on external storage. Each getter returns null when storage is
 * not mounted; otherwise it creates the needed directories and returns a File object without
 * creating the file itself. The remaining methods create files or delete them.
 */
package com.selmedor.selmedor.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {

    /**
     * Returns null unless the state is MEDIA_MOUNTED; every getter below checks for that null
     * first.
     */
    public static String getSDPath() {
        String sdcardPath = null;
        String sDStateString = android.os.Environment.getExternalStorageState();
        if (sDStateString.equals(android.os.Environment.MEDIA_MOUNTED)) { // 判断SD卡是否存在
            File file = Environment.getExternalStorageDirectory();
            sdcardPath = file.toString();
        } else {
            sdcardPath = null;
        }
        return sdcardPath;
    }

    /**
     * mkdir creates only the last directory level, which is why callers create "/driver" before
     * "/driver/Cache". Its result is not checked.
     */
    public static void createPath(String url) {
        File file = new File(url);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    public static String getFileName(Context context) {
        Date time = new Date();

        // Names have one-second resolution, so two calls within the same second return the same
        // name and therefore the same path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        return "IMG_" + sdf.format(time);

    }

    /**
     * The returned jpg path is not created on disk; the caller must write to it.
     */
    public static File getImageFile(Context context) {
        if (getSDPath() == null) {
        } else {
            createPath(getSDPath() + "/driver");
            createPath(getSDPath() + "/driver/Cache");

            return new File(getSDPath() + "/driver/Cache", FileUtil.getFileName(context) + ".jpg");
        }
        return null;
    }
    public static File getImageFileOne(Context context) {
        if (getSDPath() == null) {
        } else {
            createPath(getSDPath() + "/yg");
            return new File(getSDPath() + "/yg", "doctor_old.db");
        }
        return null;
    }

    public static File getImageFilePng(Context context) {
        if (getSDPath() == null) {
        } else {
            createPath(getSDPath() + "/driver");
            createPath(getSDPath() + "/driver/Cache");

            return new File(getSDPath() + "/driver/Cache", FileUtil.getFileName(context) + ".png");
        }
        return null;
    }

    public static File getDownImageFile(Context context) {
        if (getSDPath() == null) {
        } else {
            createPath(getSDPath() + "/driver");
            createPath(getSDPath() + "/driver/Cache");

            // Uses a millisecond timestamp, unlike getFileName's second-resolution pattern.
            return new File(getSDPath() + "/driver/Cache", System.currentTimeMillis() + ".jpg");
        }
        return null;
    }
    public static File getDownIDFile(Context context) {
        if (getSDPath() == null) {
        } else {
            createPath(getSDPath() + "/driver");
            createPath(getSDPath() + "/driver/CacheId");

            return new File(getSDPath() + "/driver/CacheId", System.currentTimeMillis() + ".jpg");
        }
        return null;
    }

    public static File getImageFileList(Context context) {
        Log.i("MSG??" ,"SD---" + getSDPath());
        if (getSDPath() == null) {

        } else {
            createPath(getSDPath() + "/driver");
            createPath(getSDPath() + "/driver/Cache");

            // Returns the Cache directory itself rather than a file inside it.
            return new File(getSDPath() + "/driver/Cache");
        }
        return null;
    }
    public static File getImageIdFile(Context context) {
        Log.i("MSG??" ,"SD---" + getSDPath());
        if (getSDPath() == null) {
        } else {
            createPath(getSDPath() + "/driver");
            createPath(getSDPath() + "/driver/CacheId");

            return new File(getSDPath() + "/driver/CacheId");
        }
        return null;
    }


    /**
     * Deletes direct entries only. File.delete fails on a subdirectory that is not empty, so
     * nested content stays.
     */
    public static void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }

    public static File createFile(String folderPath, String fileName) {
        File destDir = new File(folderPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // Joins folderPath and fileName with no separator, so folderPath must end with "/". An
        // existing file is returned as it is.
        File file = new File(folderPath + fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static void deleteFile(String filePath, String fileName) {
        // Same joining rule as createFile: filePath needs a trailing "/".
        File file = new File(filePath + fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }
}
