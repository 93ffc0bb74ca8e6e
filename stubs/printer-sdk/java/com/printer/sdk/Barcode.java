// Stand-in for the printer SDK (com.printer.sdk) that this project lacks: an ESC/POS 1D barcode.
package com.printer.sdk;

import com.printer.sdk.PrinterConstants.PBarcodeType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** GS w / GS h / GS H (text below) / GS k with a length byte. Types with add-ons have no GS k code. */
public class Barcode {
    private final byte[] data;

    /** moduleWidth 2..6 dots, height 1..255 dots; CODE128 content without a "{" code-set prefix gets "{B". */
    public Barcode(PBarcodeType type, int moduleWidth, int height, String content) {
        int m;
        switch (type) {
            case UPC_A: m = 65; break;
            case UPC_E: m = 66; break;
            case JAN3_EAN13: m = 67; break;
            case JAN8_EAN8: m = 68; break;
            case CODE39: m = 69; break;
            case ITF: m = 70; break;
            case CODABAR: m = 71; break;
            case CODE93: m = 72; break;
            case CODE128: m = 73; break;
            default: throw new IllegalArgumentException("no ESC/POS barcode for " + type);
        }
        byte[] text = (m == 73 && !content.startsWith("{") ? "{B" + content : content).getBytes(StandardCharsets.US_ASCII);
        if (text.length > 255) throw new IllegalArgumentException("barcode content too long");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {0x1D, 'w', (byte) Math.max(2, Math.min(6, moduleWidth)),
                0x1D, 'h', (byte) Math.max(1, Math.min(255, height)), 0x1D, 'H', 2, 0x1D, 'k', (byte) m, (byte) text.length});
        o.writeBytes(text);
        o.write('\n');
        data = o.toByteArray();
    }

    public byte[] getBarcodeData() {
        return data.clone();
    }
}
