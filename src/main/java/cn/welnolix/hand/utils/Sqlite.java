/*
 * Holds one process-wide SQLiteDatabase handle, opened by MainActivity and used by the HTTP
 * commands, Excel and Serial. query turns each row into an ordered JSON object with every value
 * read as a string; queryRow and queryValue narrow this to the first row and its first column, and
 * each fails with a message when there is nothing to return.
 */
package cn.welnolix.hand.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.welnolix.hand.bean.Result;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * sqlite数据库
 */

public class Sqlite {

    private static SQLiteDatabase db;

    public static boolean open(String path) {
        // An already-open handle is kept and the new path is ignored.
        if (db != null && db.isOpen()) return true;
        try{
            // Opens read-write without the create flag, so the file must already exist;
            // MainActivity copies it out of the assets beforehand.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    public static void close() {
        if (db == null) return;
        if (!db.isOpen()) return;
        db.close();
    }

    public static Result exec(String sql) {
        db.execSQL(sql);
        return new Result();
    }

    public static Result query(String sql) {
        JSONArray json = new JSONArray();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            String[] colNames = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                // The true flag makes the object keep insertion order, so keys follow column
                // order; queryValue relies on this to pick the first column.
                JSONObject jsonChild = new JSONObject(true);
                for (int i = 0; i < colNames.length; i++) jsonChild.put(colNames[i], cursor.getString(i));
                json.add(jsonChild);
            }
        } finally {
            cursor.close();
        }
        return new Result(true, json);
    }

    public static Result queryRow(String sql) {
        Result result = query(sql);
        if(!result.getOk()) return result;
        JSONArray jsonArray = (JSONArray) result.getMsg();
        if(jsonArray.size() == 0) return new Result(false, "没有行数据");
        return new Result(true, jsonArray.get(0));
    }

    public static Result queryValue(String sql) {
        Result result = queryRow(sql);
        if(!result.getOk()) return result;
        JSONObject jsonObject = (JSONObject) result.getMsg();
        for (String s : jsonObject.keySet()) {
            return new Result(true, jsonObject.get(s));
        }
        return new Result(false, "没有列数据");
    }

    public static SQLiteDatabase getInstance() {
        return db;
    }
}
