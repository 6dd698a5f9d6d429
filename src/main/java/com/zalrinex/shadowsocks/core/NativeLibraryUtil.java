/*
 * Maps a native library file name to its absolute path in the app's native library directory, so
 * that binary can be launched as its own process.
 */
package com.zalrinex.shadowsocks.core;

import android.text.TextUtils;

import com.zalrinex.shadowsocks.AppContext;

import java.io.File;

/**
 * 获取“.so”库文件路径的工具类
 *
 */
public class NativeLibraryUtil {

    /**
     * 获取“.so”文件路径
     * @param libname 文件名
     * @return 文件路径
     */
    public static String getLibraryPath(String libname) {
        // Null or empty names give null instead of the directory's own path.
        if (TextUtils.isEmpty(libname)) {
            return null;
        }

        File outfile = new File(AppContext.getContext().getApplicationInfo().nativeLibraryDir, libname);

        return outfile.getAbsolutePath();
    }
}
