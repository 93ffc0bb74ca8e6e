// Stand-in for the printer SDK (com.printer.sdk) that this project lacks: image, hex and text-layout helpers.
package com.printer.sdk.utils;

import android.graphics.Bitmap;

import com.printer.sdk.PrinterConstants.LableFontSize;
import com.printer.sdk.PrinterConstants.PAlign;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {
    private static final String TAG = "Utils";
    /** Glyph height in dots per LableFontSize, in declaration order (see LabelPrint.FontSize). */
    private static final int[] LABEL_FONT_DOTS = {16, 24, 32, 48, 64, 72, 96};

    private Utils() {
    }

    /** ESC/POS raster image (GS v 0) between ESC a align / ESC a 0; left = blank dots added on the left. */
    public static byte[] bitmap2PrinterBytes(Bitmap bmp, PAlign align, int left) {
        return raster(bmp, align, left, false, false);
    }

    /** As bitmap2PrinterBytes, but each run of blank rows is sent as a paper feed (ESC J n). */
    public static byte[] compressBitmap2PrinterBytes(Bitmap bmp, PAlign align, int left) {
        return raster(bmp, align, left, false, true);
    }

    /** Grey levels rendered by error diffusion instead of a fixed threshold. */
    public static byte[] convertGreyImg(Bitmap bmp, PAlign align, int left, boolean isCompressed) {
        return raster(bmp, align, left, true, isCompressed);
    }

    /**
     * Bit-image bands (ESC *) for impact printers: pointNum 24 gives 24-dot bands, anything else 8-dot
     * bands (double density); multiple (1..4) repeats each column. The line spacing is set to the band
     * height (ESC 3 n) before and reset (ESC 2) after.
     */
    public static byte[] bitmap2PrinterBytes_stylus(Bitmap bmp, int multiple, int pointNum) {
        int band = pointNum == 24 ? 24 : 8;
        int reps = Math.max(1, Math.min(4, multiple));
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        boolean[] dots = dots(bmp, false);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        put(o, 0x1B, '3', band);
        for (int top = 0; top < h; top += band) {
            put(o, 0x1B, '*', band == 24 ? 33 : 1, w * reps & 0xFF, w * reps >> 8);
            for (int x = 0; x < w; x++) {
                byte[] col = new byte[band / 8];
                for (int k = 0; k < band && top + k < h; k++) {
                    if (dots[(top + k) * w + x]) col[k / 8] |= 0x80 >> (k % 8);
                }
                for (int r = 0; r < reps; r++) o.write(col, 0, col.length);
            }
            put(o, '\n');
        }
        put(o, 0x1B, '2');
        return o.toByteArray();
    }

    /** The first len bytes as lower-case hex pairs separated by spaces. */
    public static String bytesToHexString(byte[] src, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; src != null && i < Math.min(len, src.length); i++) {
            if (i > 0) sb.append(' ');
            sb.append(Character.forDigit(src[i] >> 4 & 0xF, 16)).append(Character.forDigit(src[i] & 0xF, 16));
        }
        return sb.toString();
    }

    /** Writes data to dir/fileName (appending if asked) when dir exists; errors are logged and dropped. */
    public static void write2File(byte[] data, String dir, String fileName, boolean append) {
        File folder = new File(dir);
        if (!folder.isDirectory()) return;
        try (FileOutputStream o = new FileOutputStream(new File(folder, fileName), append)) {
            o.write(data);
        } catch (IOException | RuntimeException e) {
            XLog.w(TAG, "write2File: " + e);
        }
    }

    /**
     * Breaks text into the lines of a label area: ASCII glyphs are half as wide as they are high, others
     * square; lines are font height + 3 dots apart; lines that do not fit the height are dropped (the
     * first is always kept). Key i = line i; value {width in dots, text}.
     */
    public static Map<Integer, String[]> dealContent(String text, int areaWidth, int areaHeight, LableFontSize size) {
        int h = LABEL_FONT_DOTS[size.ordinal()];
        return wrap(text, areaWidth, areaHeight, h / 2, h, h);
    }

    /** As dealContent, for TSPL text: 24-dot glyphs, 16 (ASCII) or 24 dots wide times xMultiplication. */
    public static Map<Integer, String[]> dealContentTL(String content, int areaWidth, int areaHeight, int xMultiplication) {
        return wrap(content, areaWidth, areaHeight, 16 * xMultiplication, 24 * xMultiplication, 24);
    }

    private static Map<Integer, String[]> wrap(String text, int areaWidth, int areaHeight, int narrow, int wide, int lineHeight) {
        List<String[]> rows = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int width = 0;
        for (char c : (text + "\n").toCharArray()) {
            if (c == '\r') continue;
            int cw = c < 0x80 ? narrow : wide;
            if (c == '\n' || (width + cw > areaWidth && line.length() > 0)) {
                rows.add(new String[] {String.valueOf(width), line.toString()});
                line.setLength(0);
                width = 0;
            }
            if (c != '\n') {
                line.append(c);
                width += cw;
            }
        }
        int fit = Math.max(1, (areaHeight + 3) / (lineHeight + 3));
        Map<Integer, String[]> map = new HashMap<>();
        for (int i = 0; i < Math.min(fit, rows.size()); i++) map.put(i, rows.get(i));
        return map;
    }

    private static byte[] raster(Bitmap bmp, PAlign align, int left, boolean dither, boolean compress) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int shift = Math.max(0, left);
        int wb = (shift + w + 7) / 8;
        boolean[] dots = dots(bmp, dither);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        put(o, 0x1B, 'a', align == PAlign.CENTER ? 1 : align == PAlign.END ? 2 : 0);
        for (int y = 0, end; y < h; y = end) {
            end = y;
            if (compress && blank(dots, w, y)) {
                while (end < h && end - y < 255 && blank(dots, w, end)) end++;
                put(o, 0x1B, 'J', end - y);
                continue;
            }
            while (end < h && !(compress && blank(dots, w, end))) end++;
            put(o, 0x1D, 'v', '0', 0, wb & 0xFF, wb >> 8, (end - y) & 0xFF, (end - y) >> 8);
            for (int r = y; r < end; r++) {
                byte[] row = new byte[wb];
                for (int x = 0; x < w; x++) {
                    if (dots[r * w + x]) row[(shift + x) / 8] |= 0x80 >> ((shift + x) % 8);
                }
                o.write(row, 0, wb);
            }
        }
        put(o, 0x1B, 'a', 0);
        return o.toByteArray();
    }

    private static boolean blank(boolean[] dots, int w, int y) {
        for (int x = 0; x < w; x++) {
            if (dots[y * w + x]) return false;
        }
        return true;
    }

    /** Row-major, true = print a dot (dark, opaque pixel). */
    private static boolean[] dots(Bitmap bmp, boolean dither) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        int[] grey = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            grey[i] = (c >>> 24) < 128 ? 255 : ((c >> 16 & 0xFF) * 299 + (c >> 8 & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
        }
        boolean[] dots = new boolean[w * h];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = grey[i] < 128;
            if (!dither) continue;
            int x = i % w;
            int err = grey[i] - (dots[i] ? 0 : 255); // Floyd-Steinberg
            if (x + 1 < w) grey[i + 1] += err * 7 / 16;
            if (i + w < dots.length) {
                if (x > 0) grey[i + w - 1] += err * 3 / 16;
                grey[i + w] += err * 5 / 16;
                if (x + 1 < w) grey[i + w + 1] += err / 16;
            }
        }
        return dots;
    }

    private static void put(ByteArrayOutputStream o, int... bytes) {
        for (int b : bytes) o.write(b);
    }
}
