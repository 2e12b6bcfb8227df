/*
 * Checked exception whose message carries the numeric error code. Its constructor is
 * package-private, so only scanner classes such as ScannerException create it.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Base of the scanner's errors; the activity passes it back as the "output_exception" extra.
 */
public class ScannerBaseException extends Exception {

    private static final long serialVersionUID = 1L;

    ScannerBaseException(int errorCode, Throwable cause) {
        // For example, code -4502 gives "ErrorCode=-4502".
        super("ErrorCode=" + errorCode, cause);
    }
}
