// Stands in for the Zebra Link-OS SDK's DiscoveredPrinterUsb: a printer on Android USB host, whose
// connection sends and reads over the bulk endpoints of the device's first interface.
package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.util.Arrays;

public class DiscoveredPrinterUsb {
    private final String deviceName;
    private final UsbManager usbManager;
    private final UsbDevice device;

    public DiscoveredPrinterUsb(String deviceName, UsbManager usbManager, UsbDevice device) {
        this.deviceName = deviceName;
        this.usbManager = usbManager;
        this.device = device;
    }

    public Connection getConnection() {
        return new Connection() {
            private UsbDeviceConnection usb;
            private UsbInterface usbInterface;
            private UsbEndpoint out;
            private UsbEndpoint in;

            @Override
            public void open() throws ConnectionException {
                usbInterface = device.getInterface(0);
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) out = endpoint;
                    else in = endpoint;
                }
                usb = out == null ? null : usbManager.openDevice(device);
                if (usb == null || !usb.claimInterface(usbInterface, true)) {
                    throw new ConnectionException("Could not open USB printer " + deviceName);
                }
            }

            @Override
            public void close() {
                if (usb != null) {
                    usb.releaseInterface(usbInterface);
                    usb.close();
                    usb = null;
                }
            }

            @Override
            public void write(byte[] data) throws ConnectionException {
                if (usb == null) throw new ConnectionException("Connection to " + deviceName + " is not open");
                for (int sent = 0; sent < data.length; ) {
                    int n = usb.bulkTransfer(out, data, sent, Math.min(data.length - sent, 16384), 5000);
                    if (n <= 0) throw new ConnectionException("Write to " + deviceName + " failed");
                    sent += n;
                }
            }

            @Override
            public byte[] read() throws ConnectionException {
                if (usb == null || in == null) throw new ConnectionException("Connection to " + deviceName + " is not open");
                byte[] buffer = new byte[1024];
                int n = usb.bulkTransfer(in, buffer, buffer.length, 5000);
                return n <= 0 ? new byte[0] : Arrays.copyOf(buffer, n);
            }
        };
    }
}
