/*
 * Checked exception that carries an integer failure code. SerialPort throws it with
 * COMM_ERR_CONNECT from connect and with COMM_ERR_SEND from send, recv and recvNonBlocking;
 * callers read the code back through getExceptionCode.
 */
package com.pax.serial.api;

public class SerialPortException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int COMM_ERR_CONNECT = 1;
    public static final int COMM_ERR_SEND = 2;
    public static final int COMM_ERR_RECV = 3;
    public static final int COMM_ERR_DISCONNECT = 4;
    public static final int COMM_ERR_CANCEL = 7;

    private int exceptionCode;

    public SerialPortException(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
