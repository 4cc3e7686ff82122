package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for WCH's CH34xUARTDriver, which no registry serves: one CH340 adapter,
 * plugged in and allowed, its TX looped to its RX (what is written is read back).
 * Only the members XYCh340 calls.
 */

public class CH34xUARTDriver {

    public Object mDeviceConnection;
    private final ByteArrayOutputStream looped = new ByteArrayOutputStream();

    public CH34xUARTDriver(UsbManager usbManager, Context context, String permission) {
    }

    public boolean UsbFeatureSupported() {
        return true;
    }

    public int ResumeUsbPermission() {
        return 0;
    }

    public int ResumeUsbList() {
        mDeviceConnection = this;
        return 0;
    }

    public boolean UartInit() {
        return true;
    }

    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        return true;
    }

    public synchronized int WriteData(byte[] buffer, int length) {
        looped.write(buffer, 0, length);
        notifyAll();
        return length;
    }

    //没有数据时最多等 100ms
    public synchronized int ReadData(byte[] buffer, int length) {
        if (looped.size() == 0) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        byte[] bytes = looped.toByteArray();
        int len = Math.min(length, bytes.length);
        System.arraycopy(bytes, 0, buffer, 0, len);
        looped.reset();
        looped.write(bytes, len, bytes.length - len);
        return len;
    }

    public void CloseDevice() {
        mDeviceConnection = null;
    }
}
