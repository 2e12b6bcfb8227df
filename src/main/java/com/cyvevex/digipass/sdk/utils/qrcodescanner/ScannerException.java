/*
 * Public scanner error. Both constructors forward to ScannerBaseException, the one-argument form
 * with no cause, so the message is always "ErrorCode=" followed by the code.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Scanner error with its code: -4500 unexpected failure (wraps the cause), -4502 no camera,
 * -4503 CAMERA permission not declared, -4504 decoder library not loaded.
 */
public final class ScannerException extends ScannerBaseException {

    private static final long serialVersionUID = 1L;

    public ScannerException(int errorCode) {
        super(errorCode, null);
    }

    public ScannerException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
