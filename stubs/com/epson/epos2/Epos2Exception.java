// Stands in for the Epson ePOS2 SDK's Epos2Exception (com.epson.epos2), with the constructor the app uses.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    public Epos2Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
