// Stands in for the Zebra Link-OS SDK's ZebraPrinterFactory. With no Zebra driver here, no printer
// can be identified on a connection, so getInstance always throws.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public final class ZebraPrinterFactory {
    private ZebraPrinterFactory() {
    }

    public static ZebraPrinter getInstance(Connection connection) throws ConnectionException {
        throw new ConnectionException("No Zebra printer driver available");
    }
}
