/*
 * Wraps a native serial device for blocking and non-blocking byte exchange. The constructor only
 * stores the device path, the config string and the defaults 115200, 8, 'N', 1. connect() parses
 * the config, opens SerialPortPax and takes its two streams, which send, recv, recvNonBlocking and
 * reset then use; any of these called before connect throws SerialPortException. recv loops on the
 * volatile receiving flag, which cancelRecv, reset and disconnect clear from outside the loop.
 * Timeouts are in milliseconds, and only transTimeout is read inside this class.
 */
package com.pax.serial.api;

import android.os.SystemClock;
import android.util.Log;

import android_serialport_api.SerialPortPax;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private String devicePath;
    private boolean connected;
    private String config;

    private int baudRate;
    private int dataBits;
    private int parity;
    private int stopBits;

    private int connectTimeout;
    private int transTimeout;

    private android_serialport_api.SerialPortPax port;
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * Volatile because cancelRecv, reset or disconnect may clear it from another thread while recv
     * is looping on it.
     */
    private volatile boolean receiving = false;

    /**
     * Nothing is parsed here, so a malformed config only shows up when connect() runs.
     */
    public SerialPort(String path, String _config) {
        this.devicePath = path;
        this.config = _config;

        this.baudRate = 115200;
        this.dataBits = 8;
        // Parity is held as a char code in an int; connect replaces it with the first character of
        // the third config field.
        this.parity = 'N';
        this.stopBits = 1;

        this.connectTimeout = 5000;
        this.transTimeout = 10000;

        this.connected = false;
    }

    /**
     * recv only sees the cleared flag at its next loop check, so a read already blocked in
     * inputStream.read has to return first.
     */
    public void cancelRecv() {
        receiving = false;
    }

    public void connect() throws SerialPortException{
        Log.d("CommUart", ">>>connect");

        // config format: "baudRate,dataBits,parity,stopBits"
        String[] configParam = config.split(",");
        // With any other field count the current values stay, e.g. "9600,8,N" (3 fields) keeps the
        // defaults or the values from an earlier connect. A non-numeric field makes parseInt throw
        // an unchecked NumberFormatException, and an empty parity field makes charAt(0) throw,
        // both escaping connect.
        if (configParam.length == 4) {
            baudRate = Integer.parseInt(configParam[0].trim());
            dataBits = Integer.parseInt(configParam[1].trim());
            // For example "9600,7,E,1" gives baudRate 9600, dataBits 7, parity 'E', stopBits 1.
            parity = configParam[2].trim().charAt(0);
            stopBits = Integer.parseInt(configParam[3].trim());
        }

        // Both SecurityException and IOException are reported as COMM_ERR_CONNECT, and connected
        // stays false in either case.
        try {
            port =  new android_serialport_api.SerialPortPax(new File(devicePath), baudRate, dataBits, parity, stopBits, 0);
            Log.d("CommUart", "open serial port:" + devicePath + " success");
            outputStream = port.getOutputStream();
            inputStream = port.getInputStream();
            // connected is set only after both streams have been obtained.
            connected = true;
            Log.d("CommUart", ">>>connect success");
        } catch (SecurityException ex) {
            ex.printStackTrace();
            Log.e("CommUart", "connect error - SecurityException");
            throw new SerialPortException(SerialPortException.COMM_ERR_CONNECT);
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e("CommUart", "connect error - IOException");
            throw new SerialPortException(SerialPortException.COMM_ERR_CONNECT);
        }
    }

    /**
     * Can run without a prior connect, because the null checks skip whatever was never opened.
     * Errors from closing the streams are printed and not rethrown.
     */
    public void disconnect() {
        Log.d("CommUart", ">>>disconnect");
        connected=false;
        // Clearing the flag ends a recv loop running on another thread at its next check.
        receiving = false;
        if (port != null) {
            port.close();
        }
        port = null;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("CommUart", "DeviceCon close\n");
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getTransTimeout() {
        return transTimeout;
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Reads until len bytes arrive, transTimeout elapses, cancelRecv() is called, the stream ends
     * or a read throws.
     * It returns the bytes read so far, trimmed to their count, and never null. With len 0 it
     * returns an empty array at once.
     */
    public byte[] recv(int len) throws SerialPortException{
        Log.d("CommUart", ">>>recv");
        if(inputStream == null) {
            Log.e("CommUart", "recv error - mInputStream == null, may connect firstly");
            throw new SerialPortException(SerialPortException.COMM_ERR_SEND);
        }

        // A negative len throws NegativeArraySizeException here.
        byte[] buff = new byte[len];
        int num = 0;
        long start = System.currentTimeMillis();
        receiving = true;
        // For example, with len 10 and reads of 4 and then 6 bytes, num reaches 10 and the loop
        // exits.
        while(receiving && num < len){
            long endRead = System.currentTimeMillis();
            // The timeout is checked only between reads, so a read that blocks can run past
            // transTimeout.
            if(endRead - start >= transTimeout)
                break;
            try {
                if(inputStream == null) {
                    break;
                }
                int readLen = inputStream.read(buff, num, len - num);
                // -1 marks the end of the stream. Whatever was read so far is still returned.
                if (readLen < 0) {
                    break;
                }
                num += readLen;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("CommUart", "mInputStream.read IOException");
                break;
            }
        }
        receiving = false;
        if (num == len) {
            return buff;
        } else if (num > 0 && num < len){
            Log.w("CommUart", "recv not enough data");
            byte[] copy = new byte[num];
            System.arraycopy(buff, 0, copy, 0, num);
            return copy;
        } else if (num == 0) {
            Log.w("CommUart", "recv nothing");
            return new byte[0];
        }
        return new byte[0];
    }

    /**
     * Returns only what available() reports, without waiting. The result is an empty array when
     * nothing is buffered, on IOException, or when read returns 0 or -1.
     */
    public byte[] recvNonBlocking() throws SerialPortException{
        Log.d("CommUart", ">>>recvNonBlocking");
        if(inputStream == null) {
            Log.e("CommUart", "recv error - mInputStream == null, may connect firstly");
            throw new SerialPortException(SerialPortException.COMM_ERR_SEND);
        }

        try{
            int availableLen = inputStream.available();
            if(availableLen <= 0 ) {
                return new byte[0];
            } else {
                byte[] buff = new byte[availableLen];
                Log.d("CommUart", "has data, data len : " + availableLen);
                int retLen = inputStream.read(buff, 0, availableLen);
                if(retLen == availableLen) {
                    return buff;
                } else if (retLen > 0 && retLen < availableLen){
                    Log.w("CommUart", "retLen != availableLen");
                    byte[] copy = new byte[retLen];
                    System.arraycopy(buff, 0, copy, 0, retLen);
                    return copy;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CommUart", "mInputStream.read IOException");
        }
        return new byte[0];
    }

    /**
     * Drops buffered input in two passes 500 ms apart, so bytes that arrive late after the first
     * skip are dropped as well. When nothing is buffered at first, it returns at once without
     * waiting.
     */
    public void reset() {
        Log.d("CommUart", ">>>reset");
        receiving = false;
        if (inputStream != null) {
            try {
                int BytesToRead = inputStream.available();
                if ( BytesToRead == 0 ) {
                    Log.d("CommUart", "reset - nothing to do");
                    return;
                }

                // skip may drop fewer bytes than it is asked to; the remainder is caught by the
                // second pass only if available() reports it then.
                inputStream.skip(BytesToRead);

                // wait for late bytes, then discard them too
                SystemClock.sleep(500);

                BytesToRead = inputStream.available();
                inputStream.skip(BytesToRead);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Writes the whole array in a single write call, and an IOException becomes COMM_ERR_SEND.
     */
    public void send(byte[] data) throws SerialPortException {
        Log.d("CommUart", ">>>send");
        if (outputStream == null) {
            Log.e("CommUart", "send error - mOutputStream == null, may connect firstly");
            throw new SerialPortException(SerialPortException.COMM_ERR_SEND);
        }

        try {
            outputStream.write(data);
            Log.d("CommUart", "send success");
        } catch (IOException e) {
            e.printStackTrace();
            throw new SerialPortException(SerialPortException.COMM_ERR_SEND);
        }
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    /**
     * recv reads this on every loop iteration, so a change takes effect in a recv that is already
     * running.
     */
    public void setTransTimeout(int timeout) {
        transTimeout = timeout;
    }
}
