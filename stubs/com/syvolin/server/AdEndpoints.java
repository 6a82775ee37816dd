/*
 * Stand-in for the CDN host of the home page's ad carousel (ShowMainPager, system property
 * "cdn.host"): serves the VIP ad pictures /uploads/vip_ads/ads1.jpg .. ads3.jpg that it holds,
 * plain one-colour JPEGs until a test puts others in ads.
 */
package com.syvolin.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class AdEndpoints {
    public static final List<byte[]> ads = new ArrayList<>();

    static void register(final ApiServer s) {
        System.setProperty("cdn.host", s.url());
        for (Color color : new Color[] {new Color(0xFFC107), new Color(0xE91E63), new Color(0x3F51B5)}) {
            ads.add(jpeg(color));
        }
        for (int i = 1; i <= ads.size(); i++) {
            final int index = i - 1;
            s.on("/uploads/vip_ads/ads" + i + ".jpg", r -> {
                r.contentType = "image/jpeg";
                return ads.get(index);
            });
        }
    }

    private static byte[] jpeg(Color color) {
        BufferedImage image = new BufferedImage(720, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
