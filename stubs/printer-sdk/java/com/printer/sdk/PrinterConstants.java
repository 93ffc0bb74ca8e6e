// Stand-in for the printer SDK (com.printer.sdk) that this project lacks: its enums.
package com.printer.sdk;

public interface PrinterConstants {
    enum LableFontSize { Size_16, Size_24, Size_32, Size_48, Size_64, Size_72, Size_96 }

    enum LablePaperType { Size_58mm, Size_80mm, Size_100mm }

    /** LEFT is also "top" where a vertical alignment is asked for. */
    enum PAlign { LEFT, CENTER, END }

    enum PBarcodeType {
        CODE93, CODE128, CODABAR, ITF, EAN13Plus2, EAN13Plus5, EAN8Plus2,
        CODE39, JAN8_EAN8, JAN3_EAN13, UPC_A, UPC_E, JAN128
    }

    enum PRotate { Rotate_0, Rotate_90, Rotate_180, Rotate_270 }

    enum TwoDarCodeType { QR, DMATRIX }
}
