/*
 * Callback through which a scan reports either its decoded text or its failure, never both for one
 * call.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Receives the outcome of a scan: the decoded text with its code type (1 = QR, 2 = Cronto), or the
 * error that ended it.
 */
public interface ResultCallback {

    void onCodeScanned(String code, int codeType);

    void onScanError(Throwable t);
}
