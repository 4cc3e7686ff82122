/*
 * Builds a CSV of readings between two times and writes it through FileIO to output/data.csv under
 * the storage root. The header is 时间 followed by each point name from the names table; each data
 * row is one time followed by the comma-joined TEMP values grouped under it.
 */
package cn.welnolix.hand.utils;

import android.database.Cursor;

import cn.welnolix.hand.bean.Result;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 数据导出
 */

public class Excel {

    public static Result excel_0x01(String time1, String time2) throws Exception {
        Result result = Sqlite.query("SELECT name FROM names");
        // A failed or empty point list aborts with an exception, which the HTTP handler returns as
        // a failure reply.
        if(!result.getOk()) throw new Exception("查询点位失败");

        JSONArray points = (JSONArray) result.getMsg();
        if(points.isEmpty()) throw new Exception("没有点位数据");

        StringBuilder content = new StringBuilder();
        content.append("时间");
        for(int i = 0; i < points.size(); i++){
            JSONObject jsonObject = points.getJSONObject(i);
            content.append(",").append(jsonObject.getString("name"));
        }

        //查询数据
        String sql = String.format("SELECT time,group_concat( TEMP ) temps FROM temps WHERE time >= %s AND time <= %s GROUP BY time ORDER BY time,names_id ASC", time1, time2);
        // time1 and time2 are inserted into the SQL text exactly as received, so callers must pass
        // values that form a valid comparison with the time column.
        Cursor cursor = Sqlite.getInstance().rawQuery(sql, null);
        while (cursor.moveToNext()) content.append("\n").append(cursor.getString(0)).append(",").append(cursor.getString(1));
        cursor.close();

        FileIO f = new FileIO("output/data.csv");
        return f.write(content.toString());
    }
}
