/*
 * Stand-in for the image-search host of the second program's "find an image" screen
 * (FindOriginalActivity, system property kuaiqu.imagesearch.host, set here to this server).
 * POST /imagesearch/search with "image" (a Base64 JPEG/PNG) or "word": the results are pictures
 * this server draws itself, computed from the request: for a picture, plain pictures of its average
 * colour in its aspect ratio at 1/2, 1, 3/2 and 2 times its size; for words, four sizes of a colour
 * taken from the words. GET /imagesearch/img?w=&h=&c=RRGGBB&name= serves such a picture (PNG).
 */
package com.syvolin.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class ImageSearchEndpoints {
    private static final float[] SCALES = {0.5f, 1f, 1.5f, 2f};

    static void register(final ApiServer s) {
        System.setProperty("kuaiqu.imagesearch.host", s.url());
        s.on("/imagesearch/search", r -> {
            int w, h, color;
            String title;
            if (r.param("image") != null) {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(r.param("image"))));
                if (image == null) {
                    throw new IllegalArgumentException("not a picture");
                }
                w = image.getWidth();
                h = image.getHeight();
                color = average(image);
                title = "相似图片";
            } else {
                String word = r.param("word", "").trim();
                if (word.isEmpty()) {
                    return new JSONObject().put("data", new JSONArray());
                }
                w = 320;
                h = 240;
                color = word.hashCode() & 0xffffff;
                title = word;
            }
            JSONArray data = new JSONArray();
            for (int i = 0; i < SCALES.length; i++) {
                int iw = Math.max(1, Math.round(w * SCALES[i])), ih = Math.max(1, Math.round(h * SCALES[i]));
                String c = String.format("%06x", color);
                String obj = s.url() + "/imagesearch/img?w=" + iw + "&h=" + ih + "&c=" + c + "&name=result" + (i + 1) + ".png";
                String thumb = s.url() + "/imagesearch/img?w=" + Math.max(1, iw * 120 / Math.max(iw, ih)) + "&h="
                        + Math.max(1, ih * 120 / Math.max(iw, ih)) + "&c=" + c + "&name=thumb" + (i + 1) + ".png";
                data.put(new JSONObject().put("thumbURL", thumb).put("objURL", obj).put("fromURL", obj)
                        .put("width", iw).put("height", ih).put("fromPageTitle", title + " " + iw + "x" + ih)
                        .put("fromURLHost", s.url()).put("textHost", s.url()).put("objType", "png").put("flowURL", ""));
            }
            return new JSONObject().put("data", data);
        });
        s.on("/imagesearch/img", r -> {
            r.contentType = "image/png";
            return png(Integer.parseInt(r.param("w", "1")), Integer.parseInt(r.param("h", "1")),
                    Integer.parseInt(r.param("c", "000000"), 16));
        });
    }

    private static int average(BufferedImage image) {
        long red = 0, green = 0, blue = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getRGB(x, y);
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
        }
        long n = (long) image.getWidth() * image.getHeight();
        return (int) (red / n) << 16 | (int) (green / n) << 8 | (int) (blue / n);
    }

    /** A plain opaque RGB PNG of one colour. */
    static byte[] png(int w, int h, int rgb) throws Exception {
        w = Math.min(w, 4096);
        h = Math.min(h, 4096);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        ihdr.write(new byte[] {(byte) (w >>> 24), (byte) (w >>> 16), (byte) (w >>> 8), (byte) w,
                (byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        int n = data.length;
        out.write(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
