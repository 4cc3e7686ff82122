/*
 * Serial transport that opens the port named by the config path, writes hex payloads as bytes and
 * passes every received chunk to Serial.callback.
 */
package cn.welnolix.hand.utils;

import com.alibaba.fastjson.JSONObject;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

/**
 * RTU串口
 */

class XYRtu extends XY {

    private SerialPort serialPort;

    @Override
    public boolean open(JSONObject config) {
        int btl = 9600;
        // Baud rate falls back to 9600 when the config has no btl key.
        if (config.containsKey("btl")) btl = config.getIntValue("btl");

        serialPort = SerialPort.getCommPort(config.getString("path"));
        serialPort.setBaudRate(btl);
        // The port stays assigned even when opening fails, so status then reports false through
        // isOpen.
        if (!serialPort.openPort()) {
            setMsg("打开串口失败");
            return false;
        }

        //串口线程收到数据
        serialPort.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                // Runs on the serial library's thread, not on the caller's.
                Serial.callback(event.getReceivedData());
            }
        });
        return true;
    }

    @Override
    public void close() {
        // Needs an earlier open; without one, serialPort is null.
        serialPort.removeDataListener();
        serialPort.closePort();
    }

    @Override
    public boolean send(String hex) {
        byte[] bytes = Convert.HexToByteArr(hex);
        // Counts as success only when every byte was written, e.g. "01 03" is true only if
        // writeBytes reports 2.
        return serialPort.writeBytes(bytes, bytes.length) == bytes.length;
    }

    @Override
    public boolean status() {
        return serialPort != null && serialPort.isOpen();
    }
}
