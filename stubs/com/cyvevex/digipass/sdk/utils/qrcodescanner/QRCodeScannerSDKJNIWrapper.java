/*
 * Decodes camera frames with zxing: QR codes from the luminance plane of an NV21 frame, and Data
 * Matrix or Aztec codes from packed RGB triplets, giving null when no code is found.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Stand-in for the native decoder library (libQRCronto) and its JNI wrapper, which can't be had
 * here. It decodes frames with zxing core instead. QR codes are read from the NV21 frame. The
 * Cronto colour code has no public decoder, so the second code type is stood in for by the 2D
 * matrix codes zxing reads other than QR (Data Matrix, Aztec), read from the RGB frame. Both
 * return null when the frame holds no code.
 */
public final class QRCodeScannerSDKJNIWrapper {

    private QRCodeScannerSDKJNIWrapper() {
    }

    public static String DecodeQRImage(byte[] nv21, int width, int height) {
        return decode(new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false),
                EnumSet.of(BarcodeFormat.QR_CODE));
    }

    public static String DecodeCrontoImage(byte[] rgb, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | (rgb[i * 3] & 0xFF) << 16 | (rgb[i * 3 + 1] & 0xFF) << 8 | (rgb[i * 3 + 2] & 0xFF);
        }
        return decode(new RGBLuminanceSource(width, height, pixels),
                EnumSet.of(BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC));
    }

    private static String decode(LuminanceSource source, EnumSet<BarcodeFormat> formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
