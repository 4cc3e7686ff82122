/*
 * Static device helpers for the command service: local IPv4 lookup, serial port listing and
 * setting the clock. Inside this package the name System means this class, not java.lang.System.
 */
package cn.welnolix.hand.utils;

import android.os.SystemClock;

import cn.welnolix.hand.bean.Result;

import com.fazecast.jSerialComm.SerialPort;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 系统操作
 */

public class System {

    public static String getIp() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                // Returns the first non-loopback IPv4 address in interface order; IPv6 addresses
                // are skipped, and null comes back when none exists.
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
            }
        }
        return null;
    }

    public static String[] getSerial() {
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] paths = new String[ports.length];
        for (int i = 0; i < ports.length; i++) paths[i] = ports[i].getSystemPortPath();
        return paths;
    }

    public static Result setTime(Long time) {
        // The boolean from setCurrentTimeMillis becomes the Result's second argument; a null time
        // fails on unboxing.
        return new Result(true, SystemClock.setCurrentTimeMillis(time));
    }
}
