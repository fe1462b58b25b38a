/*
 * Renders text as a QR code bitmap with ZXing. The writer builds a bit matrix, which is copied
 * pixel by pixel into an ARGB bitmap.
 */
package com.ixrivex.space.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public class QRCodeGenerator {
    /**
     * A black-on-white QR code of text, at least width x height pixels.
     */
    public static Bitmap createQRCode(String text, int width, int height) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Uses a one-module quiet zone instead of the writer's default margin.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            // A text the writer cannot encode surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        // The matrix can be larger than requested when the code needs more modules, so the bitmap
        // takes its size from the matrix.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
