/*
 * Snapshot of one serial read: the port name, a copy of the first size bytes of the buffer, and
 * the receive time formatted as HH:mm:ss.
 */
package cn.welnolix.hand.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 转存串口信息
 */

public class ComBean {
    public byte[] bRec = null;
    public String sRecTime = "";
    public String sComPort = "";

    public ComBean(String sPort, byte[] buffer, int size) {
        sComPort = sPort;
        bRec = new byte[size];
        if (size >= 0) System.arraycopy(buffer, 0, bRec, 0, size);
        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
        sRecTime = sDateFormat.format(new Date());
    }
}
