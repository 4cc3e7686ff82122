/*
 * Local HTTP endpoint through which the web page calls native features. Each request passes an
 * Origin check and gets CORS headers. Only POST /request does any work: its body is parsed as a
 * Cmd, dispatched by name to Sqlite, Serial, FileIO, System or Excel, and the resulting Result is
 * wrapped as JSON with code 200 or 101. Any other path or method gets status 200 with an empty
 * body.
 */
package cn.welnolix.hand.utils;

import android.content.Context;
import android.os.Vibrator;

import cn.welnolix.hand.MainActivity;
import cn.welnolix.hand.bean.Cmd;
import cn.welnolix.hand.bean.Result;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络监听
 */

public class HttpService extends NanoHTTPD {
    private final Vibrator vibrator;

    public HttpService(int port, MainActivity activity) {
        super("127.0.0.1", port);
        this.vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> header = session.getHeaders();
        // Requests with no Origin, or with the literal string null, pass; any other Origin is
        // refused with 403 and an empty body.
        String origin = header.get("origin");
        //只允许本机页面（file://，Origin 为 null）跨域调用
        if (origin != null && !"null".equals(origin)) return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "");
        Response res = newFixedLengthResponse("");
        res.addHeader("Access-Control-Allow-Origin", origin);
        res.addHeader("Access-Control-Allow-Headers", "*");
        res.addHeader("Access-Control-Allow-Methods", "*");

        // Preflight OPTIONS requests end here with the CORS headers and an empty body.
        if (Method.OPTIONS.equals(session.getMethod())) return res;
        String uri = session.getUri();
        StringBuilder body = new StringBuilder();

        if ("/request".equals(uri)) {
            if (Method.POST.equals(session.getMethod())) {
                Result result = new Result();
                try {
                    Map<String, String> postData = new HashMap<>();
                    // NanoHTTPD's parseBody puts a plain, non-form body into the map under
                    // postData, so the page sends the command as raw JSON, e.g.
                    // {"cmd":"sqlite_query","data":"SELECT 1"}.
                    session.parseBody(postData);
                    Cmd cmd = JSON.toJavaObject(JSON.parseObject(postData.get("postData")), Cmd.class);

                    // Each case casts data to the shape it expects (a String of SQL, a JSON
                    // object, a Long); a wrong shape throws, and the catch below reports it.
                    switch (cmd.getCmd()) {

                        case "sqlite_exec":
                            result = Sqlite.exec((String) cmd.getData());
                            break;

                        case "sqlite_query":
                            result = Sqlite.query((String) cmd.getData());
                            break;

                        case "sqlite_queryRow":
                            result = Sqlite.queryRow((String) cmd.getData());
                            break;

                        case "sqlite_queryValue":
                            result = Sqlite.queryValue((String) cmd.getData());
                            break;

                        case "serial_open":
                            result = Serial.open();
                            break;

                        case "serial_close":
                            result = Serial.close();
                            break;

                        case "serial_status":
                            result = Serial.status();
                            break;

                        // serial_send expects data {hex, timeout, end}; a missing timeout reads as
                        // 0, which still allows one 50 ms polling round in Serial.send.
                        case "serial_send": {
                            JSONObject jsonObject = (JSONObject) cmd.getData();
                            result = Serial.send(jsonObject.getString("hex"), jsonObject.getIntValue("timeout"), jsonObject.getString("end"));
                            break;
                        }

                        case "file_write": {
                            JSONObject jsonObject = (JSONObject) cmd.getData();
                            result = new FileIO(jsonObject.getString("path")).write(jsonObject.getString("content"));
                            break;
                        }

                        case "file_read":
                            result = new FileIO((String) cmd.getData()).read();
                            break;

                        case "file_info":
                            result = new FileIO((String) cmd.getData()).info();
                            break;

                        // System here is the class in this package, not java.lang.System, because
                        // same-package types shadow java.lang.
                        case "get_ip":
                            result = new Result(true, System.getIp());
                            break;

                        case "get_serial":
                            result = new Result(true, JSONArray.toJSON(System.getSerial()));
                            break;

                        case "set_time":
                            result = System.setTime((Long) cmd.getData());
                            break;

                        case "excel_0x01":
                            JSONObject jsonObject = (JSONObject) cmd.getData();
                            String time1 = jsonObject.getString("time1");
                            String time2 = jsonObject.getString("time2");
                            result = Excel.excel_0x01(time1, time2);
                            break;

                        // beep leaves result as the default success, so the reply is code 200 with
                        // a null msg.
                        case "beep":
                            vibrator.vibrate(50);
                            break;

                        default:
                            result = new Result(false, "未知操作");
                            break;
                    }
                } catch (Exception e) {
                    // Any exception, including those that Excel and FileIO throw on purpose,
                    // becomes a failure whose msg is the exception message, which may be null.
                    result = new Result(false, e.getMessage());
                }

                // For example, sqlite_queryRow on an empty table yields
                // {"code":101,"msg":"没有行数据"}.
                if (result.getOk()) {
                    body.append(success(result.getMsg()));
                } else {
                    body.append(failure(result.getMsg()));
                }

                // The JSON MIME type is set only for handled POSTs; every other reply keeps the
                // default type.
                res.setMimeType("application/json;charset=utf-8");
            }
        }

        res.setData(new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8)));
        return res;
    }

    private static String success(Object msg) {
        return response(200, msg);
    }

    private static String failure(Object msg) {
        return response(101, msg);
    }

    private static String response(int code, Object msg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("msg", msg);
        return jsonObject.toJSONString();
    }
}
