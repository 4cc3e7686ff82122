/*
 * CH340 USB-serial link behind Serial. open builds a driver and checks support, permission, device
 * lookup, connection and UART init, then sets the baud rate and starts a reader thread that passes
 * each received chunk to Serial.callback. send converts hex text to bytes and writes them; close
 * stops the reader and releases the driver. Failures are recorded through setMsg so Serial can
 * report them.
 */
package cn.welnolix.hand.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbManager;

import cn.welnolix.hand.MainActivity;
import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

/**
 * CH340 USB串口
 */

class XYCh340 extends XY {

    private CH34xUARTDriver ch34xUARTDriver;
    private boolean isOpen = false;
    /**
     * A Thread can be started only once, so each instance supports one open; Serial.open builds a
     * new XYCh340 each time.
     */
    private final ReadThread readThread = new ReadThread();

    @Override
    public boolean open(JSONObject config) {
        Activity activity = MainActivity.mainActivity;
        UsbManager mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        ch34xUARTDriver = new CH34xUARTDriver(mUsbManager, activity, "cn.wch.wchusbdriver.USB_PERMISSION");
        if (!ch34xUARTDriver.UsbFeatureSupported()) {
            setMsg("USB串口不支持");
            return false;
        }

        if (ch34xUARTDriver.ResumeUsbPermission() != 0) {
            setMsg("USB串口未授权");
            return false;
        }

        int retval = ch34xUARTDriver.ResumeUsbList();
        // -1 closes the driver before failing; any other nonzero code fails without closing it.
        if (retval == -1) {
            ch34xUARTDriver.CloseDevice();
            setMsg("未找到USB串口");
            return false;
        } else if (retval != 0) {
            setMsg("打开失败");
            return false;
        }


        if (ch34xUARTDriver.mDeviceConnection == null) {
            ch34xUARTDriver.CloseDevice();
            setMsg("连接到USB串口失败");
            return false;
        }

        if (!ch34xUARTDriver.UartInit()) {
            ch34xUARTDriver.CloseDevice();
            setMsg("初始化USB串口失败");
            return false;
        }

        // Baud defaults to 9600 unless the config has btl; the other frame settings passed to
        // SetConfig are fixed.
        int btl = 9600;
        if (config.containsKey("btl")) btl = config.getIntValue("btl");

        ch34xUARTDriver.SetConfig(btl, (byte) 8, (byte) 1, (byte) 0, (byte) 0);

        isOpen = true;
        readThread.start();
        return true;
    }

    @Override
    public void close() {
        if (!isOpen) return;
        // Clearing the flag and nulling the driver both end the reader loop on its next pass;
        // close does not wait for that thread to finish.
        readThread._stop();
        ch34xUARTDriver.CloseDevice();
        ch34xUARTDriver = null;
        isOpen = false;
    }

    @Override
    public boolean send(String hex) {
        try {
            byte[] bytes = Convert.HexToByteArr(hex);
            ch34xUARTDriver.WriteData(bytes, bytes.length);
            return true;
        } catch (Exception e) {
            setMsg(e.getMessage());
            return false;
        }
    }

    @Override
    public boolean status() {
        return isOpen;
    }

    private class ReadThread extends Thread {

        private volatile boolean flag = true;

        public void _stop() {
            flag = false;
        }

        @Override
        public void run() {
            final byte[] buffer = new byte[4096];
            while (flag) {
                // The field is read into a local once per pass, so a concurrent close cannot null
                // it between the check and ReadData.
                CH34xUARTDriver driver = ch34xUARTDriver;
                //关闭后驱动已释放
                if (driver == null) break;
                int len = driver.ReadData(buffer, buffer.length);
                if (len > 0) {
                    // Only the len bytes actually read are passed on; e.g. a 12-byte read sends a
                    // 12-byte array, not the 4096-byte buffer.
                    byte[] b = Arrays.copyOfRange(buffer, 0, len);
                    Serial.callback(b);
                }
            }
        }
    }

}
