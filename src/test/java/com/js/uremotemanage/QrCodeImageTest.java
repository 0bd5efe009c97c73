/*
 * Renders a QR code for an IPv6 URL with QrCodeImage.create, checks the image is 320 by 320, and
 * decodes it with ZXing's QRCodeReader to confirm it carries the URL text unchanged.
 */
package com.js.uremotemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.net.URI;

import org.junit.jupiter.api.Test;

class QrCodeImageTest {

    @Test void imageFillsSquareAndDecodesToUrl() throws Exception {
        URI url = URI.create("http://[fd00::2]:8080/");
        // The cast holds only while create returns a BufferedImage; getRGB below needs one.
        BufferedImage image = (BufferedImage) QrCodeImage.create(url);
        assertEquals(320, image.getWidth());
        assertEquals(320, image.getHeight());
        // A scan size of 320 lays the ARGB pixels out row by row, the layout RGBLuminanceSource
        // expects for a 320 by 320 source.
        int[] pixels = image.getRGB(0, 0, 320, 320, null, 0, 320);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(320, 320, pixels)));
        assertEquals(url.toString(), new QRCodeReader().decode(bitmap).getText());
    }
}
