/*
 * Builds the tray icon as a multi-resolution image at one, two and three times the tray size, with
 * each side at least 16 pixels. Each variant is a stroked glyph path plus an optional status dot
 * at the lower right. With template set, everything is drawn in black with no outline; otherwise a
 * light ink is drawn over a wider dark outline. CONNECTING produces one frame per pulse alpha so
 * the caller can cycle the dot's opacity, CONNECTED draws the dot fully opaque, and DISCONNECTED
 * draws none.
 */
package com.js.uremotemanage;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;

final class TrayImages {
    enum Status {
        DISCONNECTED, CONNECTING, CONNECTED;
        static Status of(boolean connected, boolean busy) {
            return busy ? CONNECTING : connected ? CONNECTED : DISCONNECTED;
        }
    }
    /**
     * The six values rise and then fall, so cycling the frames in order gives a repeating fade in
     * and out.
     */
    private static final float[] PULSE_ALPHA = { 0.30f, 0.50f, 0.75f, 1.00f, 0.75f, 0.50f };
    private static final Color WINDOWS_INK = new Color(0xF4F4F4);
    private static final Color WINDOWS_OUTLINE = new Color(0x303030);
    private TrayImages() { }

    static Image create(Dimension traySize, boolean template) {
        return create(traySize, template, Status.DISCONNECTED, 0);
    }

    static Image[] frames(Dimension traySize, boolean template, Status status) {
        Image[] frames = new Image[status == Status.CONNECTING ? PULSE_ALPHA.length : 1];
        for (int i = 0; i < frames.length; i++)
            frames[i] = create(traySize, template, status, i);
        return frames;
    }

    private static Image create(Dimension traySize, boolean template, Status status, int frame) {
        // Example: a 22x22 tray gives variants of 22x22, 44x44 and 66x66.
        int size = Math.max(16, traySize.width);
        int height = Math.max(16, traySize.height);
        float badge = status == Status.DISCONNECTED ? 0f : status == Status.CONNECTED ? 1f : PULSE_ALPHA[frame];
        return new BaseMultiResolutionImage(draw(size, height, template, badge), draw(size * 2, height * 2, template, badge),
                draw(size * 3, height * 3, template, badge));
    }
    private static BufferedImage draw(int width, int height, boolean template, float badgeAlpha) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // Using the shorter side keeps the glyph and dot proportional and unclipped on
            // non-square sizes.
            double s = Math.min(width, height);
            Graphics2D u = (Graphics2D) g.create();
            try {
                // The transforms apply to the path in reverse order. Path coordinates are shifted
                // by (-233, -254), scaled by s/380, then moved to the centre, offset left by
                // 0.065s and up by 0.020s. Example: at s = 16 the scale is about 0.042, and path
                // point (233, 254) lands at (6.96, 7.68).
                u.translate(width / 2.0 - s * 0.065, height / 2.0 - s * 0.020);
                u.scale(s / 380.0, s / 380.0);
                u.translate(-233, -254);
                // The path has two subpaths, an open curved shape and a separate vertical stroke
                // along its right edge from y 144 to 360.
                Path2D glyph = new Path2D.Double();
                glyph.moveTo(156, 144);
                glyph.lineTo(156, 288);
                glyph.curveTo(156, 342, 188, 364, 226, 364);
                glyph.curveTo(264, 364, 310, 336, 310, 288);
                glyph.lineTo(310, 144);
                glyph.moveTo(310, 144);glyph.lineTo(310, 360);
                // The 60-unit outline is drawn under the 40-unit ink stroke, leaving a 10-unit
                // dark rim on each side.
                if (!template) {
                    u.setColor(WINDOWS_OUTLINE);
                    u.setStroke(new BasicStroke(60, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    u.draw(glyph);
                }
                u.setColor(template ? Color.BLACK : WINDOWS_INK);
                u.setStroke(new BasicStroke(40, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                u.draw(glyph);
            }
            finally { u.dispose(); }
            // The dot's centre is offset 0.33s right and down from the image centre, and its
            // diameter is 0.14s. Example: at s = 16 the centre is (13.28, 13.28) and the diameter
            // is 2.24. The alpha composite fades the outline ring and the fill together.
            if (badgeAlpha > 0) {
                double bx = width / 2.0 + s * 0.330;
                double by = height / 2.0 + s * 0.330;
                double d = s * 0.140;
                g.setComposite(AlphaComposite.SrcOver.derive(badgeAlpha));
                if (!template) {
                    double st = s * 0.035;
                    g.setColor(WINDOWS_OUTLINE);
                    g.fill(new Ellipse2D.Double(bx - d / 2 - st, by - d / 2 - st, d + st * 2, d + st * 2));
                }
                g.setColor(template ? Color.BLACK : WINDOWS_INK);
                g.fill(new Ellipse2D.Double(bx - d / 2, by - d / 2, d, d));
            } }
        finally { g.dispose(); }
        return image;
    }
}
