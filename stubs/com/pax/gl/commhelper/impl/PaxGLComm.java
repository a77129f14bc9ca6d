// Stands in for the PAX GL comm helper's PaxGLComm. There is no PAX USB driver here: the USB host
// finds no peer devices, and connect, send and recv throw CommException.
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;

public class PaxGLComm {
    private PaxGLComm() {
    }

    public static PaxGLComm getInstance(Context context) {
        return new PaxGLComm();
    }

    public ICommUsbHost createUsbHost() {
        return new ICommUsbHost() {
            private UsbDevice device;
            private int recvTimeout;

            @Override
            public ArrayList<IUsbDeviceInfo> getPeerDevice() {
                // Always empty here, so no PAX device is ever found, while the PAX library lists
                // the attached USB devices.
                return new ArrayList<>();
            }

            @Override
            public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endpointIndex) {
                this.device = device;
            }

            @Override
            public void setRecvTimeout(int timeoutMs) {
                recvTimeout = timeoutMs;
            }

            @Override
            public void connect() throws CommException {
                throw new CommException("No PAX USB driver available for " + device);
            }

            @Override
            public void disconnect() {
            }

            @Override
            public void send(byte[] data) throws CommException {
                throw new CommException("Not connected");
            }

            @Override
            public byte[] recv(int length) throws CommException {
                throw new CommException("Not connected (timeout " + recvTimeout + " ms)");
            }
        };
    }
}
