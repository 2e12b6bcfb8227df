/*
 * Sorts camera preview sizes by pixel count: 640x480 (307200) sorts before 1280x720 (921600).
 * Sizes of equal area, such as 800x600 and 600x800, compare as equal.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders preview sizes by ascending area, so the largest size comes last.
 */
final class SizeComparator implements Comparator<Camera.Size> {

    @Override
    public final int compare(Camera.Size first, Camera.Size second) {
        return Integer.compare(first.width * first.height, second.width * second.height);
    }
}
