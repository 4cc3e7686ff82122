/*
 * Wraps one file addressed relative to Storage.getPath(). write replaces the whole content and
 * returns the absolute path, read returns the content decoded as UTF-8, and info reports the
 * length as JSON; read and info throw when the file is missing.
 */
package cn.welnolix.hand.utils;

import cn.welnolix.hand.bean.Result;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件操作
 */

public class FileIO {
    File file;

    public FileIO(String path) throws Exception {
        this.file = new File(Storage.getPath(), path);
    }

    //读取前检查
    private void exists() throws Exception {
        if(!file.exists()) throw new Exception("文件不存在");
    }

    public Result write(String content) throws Exception {
        // Parent directories are created first, so nested paths such as output/data.csv work on a
        // fresh storage root.
        file.getParentFile().mkdirs();
        if (!file.exists() && !file.createNewFile()) throw new Exception("文件创建失败");
        FileOutputStream fos = new FileOutputStream(file);
        // getBytes uses the platform default charset while read decodes UTF-8; on Android the
        // default is UTF-8, so the two match.
        byte[] bytes = content.getBytes();//将字符串转换为字节数组
        fos.write(bytes);
        fos.flush();
        fos.close();
        return new Result(true, file.getAbsolutePath());
    }

    public Result read() throws Exception {
        exists();
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[fis.available()];
        fis.read(buffer);
        fis.close();
        return new Result(true, new String(buffer, StandardCharsets.UTF_8));
    }

    public Result info() throws Exception {
        exists();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("length", file.length());
        return new Result(true, jsonObject);
    }


}
