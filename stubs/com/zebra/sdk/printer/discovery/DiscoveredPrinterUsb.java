// Stands in for the Zebra Link-OS SDK's DiscoveredPrinterUsb. There is no Zebra USB driver here:
// the connection it gives cannot be opened, and it accepts no data while closed.
package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class DiscoveredPrinterUsb {
    private final String deviceName;

    public DiscoveredPrinterUsb(String deviceName, UsbManager usbManager, UsbDevice device) {
        this.deviceName = deviceName;
    }

    public Connection getConnection() {
        return new Connection() {
            @Override
            public void open() throws ConnectionException {
                throw new ConnectionException("No Zebra USB driver available for " + deviceName);
            }

            @Override
            public void close() {
            }

            @Override
            public void write(byte[] data) throws ConnectionException {
                throw new ConnectionException("Connection to " + deviceName + " is not open");
            }
        };
    }
}
