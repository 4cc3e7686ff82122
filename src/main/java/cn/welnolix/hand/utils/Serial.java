/*
 * Front for the active device link (XY). open reads the protocol row from settings and builds a
 * TCP, RTU or CH340 link, send writes a hex command and collects the reply, and close shuts the
 * link. Drivers pass received bytes to callback, which queues them as hex text. The static fields
 * are shared between the HTTP thread in send and the driver's reader thread in callback; send is
 * synchronized, so only one exchange runs at a time.
 */
package cn.welnolix.hand.utils;

import android.widget.Toast;

import cn.welnolix.hand.MainActivity;
import cn.welnolix.hand.bean.Result;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 串口
 */

public class Serial {

    /**
     * replyQueue holds the reply to the send in progress and is cleared before each write;
     * bufferQueue keeps everything received until the special drain command empties it.
     */
    public static ConcurrentLinkedQueue<String> replyQueue = new ConcurrentLinkedQueue<>();//串口数据缓存区 字符串格式
    public static ConcurrentLinkedQueue<String> bufferQueue = new ConcurrentLinkedQueue<>();//串口数据缓存区 字符串格式

    private static volatile boolean isEnd = false;
    private static volatile String endSym = "";
    private static XY xy = null;
    private static volatile String prevStr = "";

    //消息提示
    public static void message(final String text) {
        MainActivity.mainActivity.runOnUiThread(() -> Toast.makeText(MainActivity.mainActivity, text, Toast.LENGTH_SHORT).show());
    }

    public static Result open() {
        if(_status()) return new Result(false, "已打开，请先关闭");

        //获取XY配置
        Result result = config();
        if(!result.getOk()) return result;
        JSONObject jsonObject = (JSONObject) result.getMsg();
        String _xy = jsonObject.getString("xy");

        switch (_xy) {
            case "tcp":
                xy = new XYTcp();
                break;
            case "rtu":
                xy = new XYRtu();
                break;
            case "ch340":
                xy = new XYCh340();
                break;
            default:
                return new Result(false, "未知协议");
        }

        if(!xy.open(jsonObject)) return new Result(false, xy.getMessage());

        return new Result();
    }

    public static Result close() {
        if(_status()) xy.close();
        return new Result();
    }

    public static Result status() {
        return new Result(true, _status());
    }

    private static boolean _status() {
        if(xy == null) return false;
        return xy.status();
    }

    //发送数据专用
    //end是判断串口停止返回内容关键词
    public static synchronized Result send(String hex, int timeout, String end) {
        if(!_status()) return new Result(false, "通信未打开");

        // Polls every 50 ms; _timeout counts idle time and is reset whenever data arrives, so
        // timeout limits silence, not total time. E.g. timeout 200 with no reply ends after five
        // sleeps (at 250 ms).
        int _time = 50;
        String _hex;
        prevStr = "";
        isEnd = false;

        // An empty or null end turns off marker detection, so only the timeout ends the wait.
        endSym = end == null ? "" : end;

        _hex = hex.trim().toUpperCase();
        StringBuilder stringBuilder = new StringBuilder();

        //特殊指令：取出全部缓存数据
        if("6A 77 6A 6A 67 73".equals(_hex)) {
            String s;
            while ((s = Serial.bufferQueue.poll()) != null) {
                stringBuilder.append(s);
            }
            return new Result(true, stringBuilder.toString());
        }

        // An empty hex skips the write and keeps replyQueue, so the call only waits for more reply
        // data.
        if (!"".equals(_hex)) {
            replyQueue.clear();
            if (!xy.send(_hex)) return new Result(false, "发送数据失败");
        }

        int _timeout = 0;

        //读取结果数据
        while (_timeout <= timeout) {
            try { Thread.sleep(_time); } catch (Exception e) { }

            _timeout += _time;
            String s;
            while ((s = Serial.replyQueue.poll()) != null) {
                _timeout = 0;
                stringBuilder.append(s);
            }

            // isEnd is checked after draining, so the chunk that carried the marker is included in
            // the result.
            if (isEnd) break;
        }

        return new Result(true, stringBuilder.toString());
    }

    public static void callback(byte[] b) {
        String str = Convert.ByteArrToHex(b);
        replyQueue.offer(str);
        bufferQueue.offer(str);
        // The previous chunk is kept so that a marker split across two reads, with its start at
        // the end of one chunk and its rest at the start of the next, is still found in the joined
        // text.
        if("".equals(endSym)) {
            prevStr = "";
        } else {
            if((prevStr + str).contains(endSym)) isEnd = true;
            prevStr = str;
        }
    }

    //读取数据库串口配置数据
    public static Result config() {
        // The config column must hold a JSON object; a parse error throws out of open to the HTTP
        // handler.
        Result result = Sqlite.queryValue("SELECT config FROM settings WHERE name='protocol' LIMIT 1");
        if(!result.getOk()) return new Result(false,"获取串口配置失败");
        JSONObject jsonObject = JSONObject.parseObject((String)result.getMsg());
        return new Result(true, jsonObject);
    }

}
