/*
 * Loads one application image from the classpath once, at class initialization, and derives window
 * icons and rounded logos from it. apply hands a window several scaled sizes plus the original, so
 * the platform can pick the best fit. logo builds a multi-resolution icon from rounded copies at
 * one, two and three times the requested size for high-density screens.
 */
package com.js.uremotemanage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/** Application icon loaded from resources, in window sizes and as a rounded logo. */
final class AppIcons {
    /**
     * A missing or unreadable resource makes load throw, so class initialization fails on first
     * use of this class.
     */
    private static final BufferedImage IMAGE = load();

    private AppIcons() {
    }

    private static BufferedImage load() {
        try (InputStream input = AppIcons.class.getResourceAsStream("/uRemoteManage.png")) {
            if (input == null) throw new IllegalStateException("Missing application icon");
            BufferedImage image = ImageIO.read(input);
            if (image == null) throw new IllegalStateException("Invalid application icon");
            return image;
        } catch (IOException ex) {
            throw new IllegalStateException("Could not load application icon", ex);
        }
    }

    static void apply(Window window) {
        window.setIconImages(List.of(scaled(16), scaled(24), scaled(32),
                scaled(48), scaled(64), IMAGE));
    }

    static ImageIcon logo(int size) {
        return new ImageIcon(new BaseMultiResolutionImage(
                rounded(size), rounded(size * 2), rounded(size * 3)));
    }

    private static BufferedImage rounded(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // The corner arc scales with size at 16/42; for example, size 56 gives an arc of about
            // 21.3 pixels.
            double arc = size * 16.0 / 42.0;
            graphics.fill(new RoundRectangle2D.Double(0, 0, size, size, arc, arc));
            // SrcIn keeps the image only where the rounded mask was filled, which cuts the corners
            // to transparency.
            graphics.setComposite(AlphaComposite.SrcIn);
            graphics.drawImage(IMAGE, 0, 0, size, size, null);
        } finally {
            graphics.dispose();
        }
        return image;
    }

    private static Image scaled(int size) {
        return IMAGE.getScaledInstance(size, size, Image.SCALE_SMOOTH);
    }
}
