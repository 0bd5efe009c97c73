/*
 * Renders a URI as a QR code image: the writer encodes the URI's ASCII form into a bit matrix at
 * least SIZE pixels square, and create copies that matrix pixel by pixel into an RGB image.
 */
package com.js.uremotemanage;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.Map;

/** QR code of a URL, sized for the phone access window's 320x320 square. */
final class QrCodeImage {
    static final int SIZE = 320;

    private QrCodeImage() { }

    /**
     * Black modules on white, with the standard four-module quiet zone. The writer scales each
     * module by the largest whole number that fits and centres the code, so the few pixels left
     * over widen the white border.
     */
    static Image create(URI uri) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(uri.toASCIIString(), BarcodeFormat.QR_CODE, SIZE, SIZE,
                Map.of(EncodeHintType.MARGIN, 4));
        // The image takes the matrix's own size, so each module pixel and the white margin map one
        // to one.
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        return image;
    }
}
