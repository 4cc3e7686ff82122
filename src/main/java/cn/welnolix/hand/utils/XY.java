/*
 * Base for a transport that is opened from a JSON config and fed hex strings; open and send
 * failures leave their reason in message, which is empty until set.
 */
package cn.welnolix.hand.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * 通信方式
 */

abstract class XY {

    private String message = "";

    public abstract boolean open(JSONObject config);

    public abstract void close();

    public abstract boolean send(String hex);

    public abstract boolean status();

    protected void setMsg(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
