/*
 * Asserts nothing: drives a PrinterInstance over TCP to a local PrinterStandIn and prints to
 * standard output the bytes each kind of output produced (text, table, barcode, raster image,
 * label page and TSPL label), then two status queries. After each step printer.take() collects
 * what was received, so every printed block holds one step's bytes. show renders each block either
 * as text or as hex.
 */
package io.dcloud;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.printer.sdk.Barcode;
import com.printer.sdk.PrinterConstants.LableFontSize;
import com.printer.sdk.PrinterConstants.LablePaperType;
import com.printer.sdk.PrinterConstants.PAlign;
import com.printer.sdk.PrinterConstants.PBarcodeType;
import com.printer.sdk.PrinterConstants.PRotate;
import com.printer.sdk.Table;

import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.PrinterStandIn;

/**
 * Example: drives PrinterInstance against the printer stand-in on 127.0.0.1 and shows what the printer
 * received for each kind of output. Run with {@code mvn -B test -Dtest=PrinterExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {
    /**
     * ISO-8859-1 turns each byte into exactly one character, so text mode loses nothing; CR shows
     * as \r, and LF shows as \n followed by a new indented line. Hex mode gives uppercase pairs
     * separated by spaces.
     */
    private static void show(String what, byte[] bytes, boolean asText) {
        String body = asText ? new String(bytes, ISO_8859_1).replace("\r", "\\r").replace("\n", "\\n\n    ")
                : HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
        System.out.println("== " + what + " (" + bytes.length + " bytes)\n    " + body);
    }

    @Test
    public void printEverything() throws Exception {
        try (PrinterStandIn printer = new PrinterStandIn()) {
            // mPrinter is static and shared across tests, so it is cleared before
            // getPrinterInstance to start with no instance.
            PrinterInstance.mPrinter = null;
            PrinterInstance p = PrinterInstance.getPrinterInstance("127.0.0.1", printer.getPort(), null);
            System.out.println("connected: " + p.openConnection() + " to 127.0.0.1:" + printer.getPort());
            p.setCharsetName("UTF-8");

            p.setFont(0, 0, 0, 1, 0);
            p.printText("Receipt 42\n");
            show("text (ESC ! bold, GS ! size, text)", printer.take(), false);

            Table table = new Table("Item;Qty;Price", ";", new int[] {10, 4, 8});
            table.addRow("Green tea;2;3.80");
            table.addRow("Sesame biscuits;1;2.10");
            p.printTable(table);
            show("table", printer.take(), true);

            p.printBarCode(new Barcode(PBarcodeType.CODE128, 2, 60, "ORDER-42"));
            show("barcode (ESC/POS GS k)", printer.take(), false);

            Bitmap logo = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
            logo.eraseColor(Color.WHITE);
            // Draws a staircase: pixel i lands in row i / 4, so columns 0-3 are black in row 0,
            // columns 4-7 in row 1, and so on down to row 3.
            for (int i = 0; i < 16; i++) logo.setPixel(i, i / 4, Color.BLACK);
            p.printImage(logo, PAlign.CENTER, 0, false);
            show("image (ESC a, GS v 0 raster)", printer.take(), false);

            p.pageSetup(LablePaperType.Size_58mm, 576, 240);
            p.drawText(20, 20, "Label 1", LableFontSize.Size_32, PRotate.Rotate_0, 1, 0, 1);
            p.drawBorder(2, 10, 10, 300, 120);
            p.print(PRotate.Rotate_0, 1);
            show("label page (CPCL-like)", printer.take(), true);

            p.pageSetupTSPL(1, 480, 320);
            p.drawTextTSPL(20, 20, false, 2, 2, PRotate.Rotate_0, "TSPL label");
            p.drawBarCodeTSPL(20, 100, PBarcodeType.EAN13Plus5, 60, true, PRotate.Rotate_0, 2, 4, "0123456");
            p.printTSPL(1, 1);
            show("TSPL label", printer.take(), true);

            // Queues the printer's reply before the query, so the read inside getPrintingStatus
            // finds it; PrinterInstanceTest shows that this reply yields 0.
            printer.answerWith((byte) 0x37, (byte) 0x22, (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0);
            StringBuffer msg = new StringBuffer();
            int done = p.getPrintingStatus(msg, 2000);
            show("printing-status query", printer.take(), false);
            System.out.println("   getPrintingStatus = " + done + " " + msg);
            printer.answerWith();
            System.out.println("   getCurrentStatus = " + p.getCurrentStatus()
                    + " (its query command is an empty literal, so nothing is asked and nothing answers)");

            p.closeConnection();
            // closeConnection leaves mPrinter null, so this prints null.
            System.out.println("disconnected; mPrinter = " + PrinterInstance.mPrinter);
        }
    }
}
