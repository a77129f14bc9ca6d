// Stands in for the Zebra Link-OS SDK's Connection.
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    void close() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    /** The bytes the printer has sent back, none when it sent nothing. */
    byte[] read() throws ConnectionException;
}
