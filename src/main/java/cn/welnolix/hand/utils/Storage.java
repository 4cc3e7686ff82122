/*
 * Returns the app's folder on external storage, named after the package, and creates it when
 * absent; MainActivity.mainActivity must already be set.
 */
package cn.welnolix.hand.utils;

import android.os.Environment;

import cn.welnolix.hand.MainActivity;

import java.io.File;

/**
 * 存储目录
 */

public class Storage {

    public static String getPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), MainActivity.mainActivity.getPackageName());
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
