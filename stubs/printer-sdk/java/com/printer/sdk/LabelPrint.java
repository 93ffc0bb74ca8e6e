// Stand-in for the printer SDK (com.printer.sdk) that this project lacks: label command builders.
package com.printer.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.printer.sdk.PrinterConstants.LableFontSize;
import com.printer.sdk.PrinterConstants.PRotate;
import com.printer.sdk.utils.XLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

/**
 * Two command languages, each command ending with CRLF: a CPCL-style page language (label_* methods,
 * space-separated) and TSPL (*TSPL methods, comma-separated). Words with no common CPCL form
 * (the page ROTATE line of label_print) are this stand-in's own.
 */
public class LabelPrint {
    private static final String CRLF = "\r\n";

    private LabelPrint() {
    }

    /** CPCL font 55 is 16 dots high, font 24 is 24 dots; size is the magnification (SETMAG). */
    public static class FontSize {
        private int font = 24;
        private int size = 1;

        public void getFontAndSize(LableFontSize fontSize) {
            boolean small = fontSize == LableFontSize.Size_16 || fontSize == LableFontSize.Size_32
                    || fontSize == LableFontSize.Size_64;
            font = small ? 55 : 24;
            switch (fontSize) {
                case Size_32: case Size_48: size = 2; break;
                case Size_72: size = 3; break;
                case Size_64: case Size_96: size = 4; break;
                default: size = 1;
            }
        }

        public int getFont() {
            return font;
        }

        public int getSize() {
            return size;
        }
    }

    /** Starts a page: offset (left shift in dots), 200 dpi, height, one copy; then its width. */
    public static String label_set_page(int pageWidth, int pageHeight, int offset) {
        return "! " + offset + " 200 200 " + pageHeight + " 1" + CRLF + "PAGE-WIDTH " + pageWidth + CRLF;
    }

    /** A solid line, or a dashed one drawn as 8-dot dashes 8 dots apart. */
    public static String label_put_lines(int lineWidth, int x0, int y0, int x1, int y1, boolean isSolidLine) {
        double len = Math.hypot(x1 - x0, y1 - y0);
        if (isSolidLine || len <= 8) return line(x0, y0, x1, y1, lineWidth);
        StringBuilder sb = new StringBuilder();
        for (int s = 0; s < len; s += 16) {
            double e = Math.min(s + 8, len);
            sb.append(line(x0 + (int) Math.round((x1 - x0) * s / len), y0 + (int) Math.round((y1 - y0) * s / len),
                    x0 + (int) Math.round((x1 - x0) * e / len), y0 + (int) Math.round((y1 - y0) * e / len), lineWidth));
        }
        return sb.toString();
    }

    public static String label_put_box(int lineWidth, int x0, int y0, int x1, int y1) {
        return "BOX " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + lineWidth + CRLF;
    }

    /** Text with optional magnification, bold, underline, and a reverse (white on black) band under it. */
    public static String label_put_text(int x, int y, String text, int font, int size, PRotate rotate,
                                        int bold, int underline, int reverse) {
        StringBuilder sb = new StringBuilder();
        if (size > 1) sb.append("SETMAG ").append(size).append(' ').append(size).append(CRLF);
        if (bold > 0) sb.append("SETBOLD ").append(bold).append(CRLF);
        if (underline > 0) sb.append("UNDERLINE ON").append(CRLF);
        sb.append("TEXT").append(rotate == PRotate.Rotate_0 ? "" : String.valueOf(degrees(rotate)))
                .append(' ').append(font).append(" 0 ").append(x).append(' ').append(y).append(' ').append(text).append(CRLF);
        if (underline > 0) sb.append("UNDERLINE OFF").append(CRLF);
        if (bold > 0) sb.append("SETBOLD 0").append(CRLF);
        if (size > 1) sb.append("SETMAG 0 0").append(CRLF);
        if (reverse > 0) {
            int h = (font == 55 ? 16 : 24) * Math.max(1, size);
            int w = 0;
            for (char c : text.toCharArray()) w += c < 0x80 ? h / 2 : h;
            sb.append("INVERSE-LINE ").append(x).append(' ').append(y).append(' ').append(x + w).append(' ')
                    .append(y).append(' ').append(h).append(CRLF);
        }
        return sb.toString();
    }

    /** 1D barcode: rotate 0 = horizontal, else vertical; lineWidth = narrow bar in dots, ratio 1. */
    public static String label_put_barcode(int x, int y, String text, String codeType, int rotate, int lineWidth, int height) {
        return (rotate == 0 ? "BARCODE " : "VBARCODE ") + codeType + " " + lineWidth + " 1 " + height + " "
                + x + " " + y + " " + text + CRLF;
    }

    /** Hex text of the image (1 = black), ceil(w/8) bytes a row, ending the command with CRLF. */
    public static String bmp2str(Bitmap bmp) {
        byte[] data = pack(bmp, (bmp.getWidth() + 7) / 8, bmp.getHeight(), true);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append("0123456789ABCDEF".charAt(b >> 4 & 0xF)).append("0123456789ABCDEF".charAt(b & 0xF));
        return sb.append(CRLF).toString();
    }

    /** The image as bytes (1 = black), ceil(w/8) bytes a row, then CRLF ending the command. */
    public static byte[] bmp2bytes(Bitmap bmp) {
        byte[] data = pack(bmp, (bmp.getWidth() + 7) / 8, bmp.getHeight(), true);
        byte[] out = new byte[data.length + 2];
        System.arraycopy(data, 0, out, 0, data.length);
        out[data.length] = '\r';
        out[data.length + 1] = '\n';
        return out;
    }

    /** Ends the page: a page rotation if any, FORM (feed to the next label) when skip > 0, PRINT. */
    public static String label_print(PRotate rotate, int skip) {
        return (rotate == PRotate.Rotate_0 ? "" : "ROTATE " + degrees(rotate) + CRLF)
                + (skip > 0 ? "FORM" + CRLF : "") + "PRINT" + CRLF;
    }

    /** Label size in dots (8 dots/mm), then CLS to clear the image buffer. */
    public static String label_set_pageTSPL(int pageWidth, int pageHeight) {
        return "SIZE " + mm(pageWidth) + " mm," + mm(pageHeight) + " mm" + CRLF + "CLS" + CRLF;
    }

    public static String label_put_linesTSPL(int x, int y, int lineLength, int lineHeight) {
        return "BAR " + x + "," + y + "," + lineLength + "," + lineHeight + CRLF;
    }

    public static String label_put_boxTSPL(int lineWidth, int x0, int y0, int x1, int y1) {
        return "BOX " + x0 + "," + y0 + "," + x1 + "," + y1 + "," + lineWidth + CRLF;
    }

    /** Font "TSS24.BF2" (simplified Chinese, 24 dots) or "3" (16 x 24 dots). */
    public static String label_put_textTSPL(int x, int y, boolean isSimplifiedChinese, int xMul, int yMul,
                                            PRotate rotate, String content) {
        return "TEXT " + x + "," + y + "," + quote(isSimplifiedChinese ? "TSS24.BF2" : "3") + "," + degrees(rotate)
                + "," + xMul + "," + yMul + "," + quote(content) + CRLF;
    }

    public static String label_put_drawBarcodeTSPL(int x, int y, String codeType, int height, int readable,
                                                   int rotation, int narrow, int wide, String content) {
        return "BARCODE " + x + "," + y + "," + quote(codeType) + "," + height + "," + readable + "," + rotation
                + "," + narrow + "," + wide + "," + quote(content) + CRLF;
    }

    public static String label_put_drawQrcodeTSPL(int x, int y, String level, int cellWidth, int rotation, String content) {
        return "QRCODE " + x + "," + y + "," + level + "," + cellWidth + ",A," + rotation + "," + quote(content) + CRLF;
    }

    public static String label_put_drawDataMatrixTSPL(int x, int y, int width, int height, String content) {
        return "DMATRIX " + x + "," + y + "," + width + "," + height + "," + quote(content) + CRLF;
    }

    /** The BITMAP header up to the data (no line end): the caller sends the data and CRLF. */
    public static String label_put_drawGraphicTSPL(int x, int y, int widthBytes, int heightDots, int mode) {
        return "BITMAP " + x + "," + y + "," + widthBytes + "," + heightDots + "," + mode + ",";
    }

    /** TSPL bitmap data, widthBytes x height bytes, a 0 bit prints a dot. The 4th argument is not used. */
    public static byte[] bitmap2PrinterBytes(Bitmap bmp, int widthBytes, int height, int unused) {
        return pack(bmp, widthBytes, height, false);
    }

    public static String label_printTSPL(int sets, int copies) {
        return "PRINT " + sets + "," + copies + CRLF;
    }

    /** The rest of the stream, which is then used up. Read errors end the data early. */
    public static byte[] readFromRaw(Context context, InputStream in) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) != -1; ) o.write(buf, 0, n);
        } catch (IOException e) {
            XLog.e("LabelPrint", "readFromRaw: " + e);
        }
        return o.toByteArray();
    }

    private static String line(int x0, int y0, int x1, int y1, int width) {
        return "LINE " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width + CRLF;
    }

    private static int degrees(PRotate rotate) {
        return rotate == null ? 0 : rotate.ordinal() * 90;
    }

    private static String mm(int dots) {
        return BigDecimal.valueOf(dots / 8.0).stripTrailingZeros().toPlainString();
    }

    /** A TSPL string; a double quote inside is written \["]. */
    private static String quote(String s) {
        return "\"" + s.replace("\"", "\\[\"]") + "\"";
    }

    /** Row-major 1-bit image of widthBytes x height bytes; pixels outside the bitmap count as white. */
    private static byte[] pack(Bitmap bmp, int widthBytes, int height, boolean blackIsOne) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        byte[] out = new byte[widthBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < widthBytes * 8; x++) {
                int c = x < w && y < h ? bmp.getPixel(x, y) : 0;
                boolean black = (c >>> 24) >= 128
                        && ((c >> 16 & 0xFF) * 299 + (c >> 8 & 0xFF) * 587 + (c & 0xFF) * 114) / 1000 < 128;
                if (black == blackIsOne) out[y * widthBytes + x / 8] |= 0x80 >> (x % 8);
            }
        }
        return out;
    }
}
