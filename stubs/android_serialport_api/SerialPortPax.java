// Stands in for the JNI serial port class android_serialport_api.SerialPortPax; same shape as SerialPort.
package android_serialport_api;

import java.io.File;
import java.io.IOException;

public class SerialPortPax extends SerialPort {
    public SerialPortPax(File device, int baudRate, int dataBits, int parity, int stopBits, int flags) throws IOException {
        super(device, baudRate, dataBits, parity, stopBits, flags);
    }
}
