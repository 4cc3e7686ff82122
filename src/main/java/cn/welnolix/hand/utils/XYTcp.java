/*
 * TCP transport that connects to the config ip and port, writes hex payloads to the socket and
 * starts a reader thread that passes each received chunk to Serial.callback.
 */
package cn.welnolix.hand.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * TCP客户端
 */

class XYTcp extends XY {

    private Socket socket;

    @Override
    public boolean open(JSONObject config) {
        try {
            socket = new Socket(config.getString("ip"), config.getIntValue("port"));
        } catch (Exception e) {
            // The exception text, which may be null, becomes the message.
            setMsg(e.getMessage());
            return false;
        }

        // The lambda needs an effectively final copy, which also keeps the reader on this socket
        // if a later open replaces the field.
        final Socket s = socket;
        //关闭socket后读取结束
        new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                InputStream is = s.getInputStream();
                // The loop ends at end of stream, and closing the socket makes read throw, which
                // the catch swallows to end the thread; each chunk is copied because the buffer is
                // reused.
                int len;
                while ((len = is.read(buffer)) > 0) Serial.callback(Arrays.copyOfRange(buffer, 0, len));
            } catch (Exception ignored) {
            }
        }).start();
        return true;
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean send(String hex) {
        try {
            socket.getOutputStream().write(Convert.HexToByteArr(hex));
            return true;
        } catch (Exception e) {
            setMsg(e.getMessage());
            return false;
        }
    }

    @Override
    public boolean status() {
        // isClosed reflects only a local close, so a peer that hung up still reads as open.
        return socket != null && !socket.isClosed();
    }
}
