/*
 * Checks PrinterInstance over each kind of port it opens: TCP to a local PrinterStandIn,
 * Robolectric's Bluetooth and USB shadows, and a temporary file used as a serial device. It then
 * checks the exact bytes that the drawing, label, TSPL, setting and status calls send. Most tests
 * open the TCP port with wifi() and compare what printer.take() received, as text or as spaced
 * hex. setUp and tearDown clear and close the static mPrinter, so no connection carries over
 * between tests. The error tests null or close the static port to reach the -1 and -3 codes and
 * the exceptions.
 */
package io.dcloud;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import com.printer.sdk.Barcode;
import com.printer.sdk.PrinterConstants.LableFontSize;
import com.printer.sdk.PrinterConstants.LablePaperType;
import com.printer.sdk.PrinterConstants.PAlign;
import com.printer.sdk.PrinterConstants.PBarcodeType;
import com.printer.sdk.PrinterConstants.PRotate;
import com.printer.sdk.Table;
import com.printer.sdk.exception.ParameterErrorException;
import com.printer.sdk.exception.PrinterPortNullException;
import com.printer.sdk.exception.ReadException;
import com.printer.sdk.exception.WriteException;
import com.printer.sdk.usb.USBPort;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.engine.PrinterStandIn;

/** PrinterInstance against the printer stand-in (TCP), Robolectric's Bluetooth/USB shadows and a file. */
@RunWith(RobolectricTestRunner.class)
public class PrinterInstanceTest {
    /**
     * Uppercase pairs separated by spaces, the form the expected strings use.
     */
    private static final HexFormat HEX = HexFormat.ofDelimiter(" ").withUpperCase();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PrinterStandIn printer;

    @Before
    public void setUp() throws Exception {
        PrinterInstance.mPrinter = null;
        printer = new PrinterStandIn();
    }

    @After
    public void tearDown() {
        if (PrinterInstance.mPrinter != null) PrinterInstance.mPrinter.closeConnection();
        printer.close();
    }

    private PrinterInstance wifi() {
        PrinterInstance p = PrinterInstance.getPrinterInstance("127.0.0.1", printer.getPort(), null);
        assertTrue(p.openConnection());
        p.setCharsetName("UTF-8"); // the default "" is no charset: printText would fall back after an exception
        return p;
    }

    private String text() {
        return new String(printer.take(), ISO_8859_1);
    }

    private String hex() {
        return HEX.formatHex(printer.take());
    }

    /**
     * Reads the private static myPrinterPort reflectively; the null argument works because the
     * field is static.
     */
    private static Object port() throws Exception {
        Field f = PrinterInstance.class.getDeclaredField("myPrinterPort");
        f.setAccessible(true);
        return f.get(null);
    }

    /** 8 x 3 dots: (0,0) and (7,2) black, the middle row blank. */
    private static Bitmap corners() {
        Bitmap b = Bitmap.createBitmap(8, 3, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        b.setPixel(0, 0, Color.BLACK);
        b.setPixel(7, 2, Color.BLACK);
        return b;
    }

    @Test
    public void wifiConnectsSendsAndDisconnects() {
        PrinterInstance p = wifi();
        p.printText("hi");
        assertEquals("hi", text());
        p.closeConnection();
        assertNull(PrinterInstance.mPrinter);
        printer.close();
        // Once the server is closed the connection is refused, openConnection returns false and no
        // instance is kept in mPrinter.
        assertFalse(PrinterInstance.getPrinterInstance("127.0.0.1", printer.getPort(), null).openConnection());
        assertNull(PrinterInstance.mPrinter);
    }

    @Test
    public void bluetoothConnectsSendsAndDisconnects() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        PrinterInstance p = PrinterInstance.getPrinterInstance(device, null);
        assertTrue(p.openConnection());
        p.sendBytesData("bt".getBytes(ISO_8859_1));
        // the shadow hands out one socket per run, so this is the port's socket
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available() counts the bytes written to the socket so far, so this reads exactly what
        // sendBytesData sent.
        assertEquals("bt", new String(sink.readNBytes(sink.available()), ISO_8859_1));
        p.closeConnection();
        assertFalse(socket.isConnected());
    }

    @Test
    public void usbConnectsSendsAndDisconnects() throws Exception {
        UsbInterface intf = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // Endpoint 0x01 is bulk OUT and 0x81 is bulk IN, since bit 7 of a USB endpoint address
        // gives the direction.
        intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration conf = new UsbConfiguration(1, "c", 0, 50);
        conf.setInterfaces(new Parcelable[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 7, 1, 2, "m", "p", "1",
                new UsbConfiguration[] {conf}, "sn", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "sn";
                    }
                });
        PrinterInstance p = PrinterInstance.getPrinterInstance(RuntimeEnvironment.getApplication(), device, null);
        assertTrue(p.openConnection());
        assertEquals(3, p.sendBytesData("usb".getBytes(ISO_8859_1)));
        Field f = USBPort.class.getDeclaredField("connection");
        f.setAccessible(true);
        byte[] sent = new byte[3];
        shadowOf((UsbDeviceConnection) f.get(port())).readOutgoingData(sent);
        assertEquals("usb", new String(sent, ISO_8859_1));
        p.closeConnection();
        // Closing drops the port's connection, so the field reads null.
        assertNull(f.get(port()));
    }

    @Test
    public void serialConnectsSendsInPacketsAndDisconnects() throws Exception {
        File tty = tmp.newFile("ttyS1");
        PrinterInstance p = PrinterInstance.getPrinterInstance(tty, 9600, 0, null);
        assertTrue(p.openConnection());
        byte[] data = new byte[1024]; // two full 512-byte packets and an empty tail
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertEquals(1024, p.sendBytesData(data));
        p.closeConnection();
        // The file holds exactly the 1024 bytes, in order, and nothing was added for the empty
        // tail.
        assertArrayEquals(data, Files.readAllBytes(tty.toPath()));
    }

    @Test
    public void rawSendAndRead() {
        PrinterInstance p = wifi();
        // The reply is queued first; read then returns its two bytes.
        printer.answerWith((byte) 0x12, (byte) 0x34);
        assertEquals(3, p.sendBytesData(new byte[] {0x10, 0x04, 0x01}));
        assertEquals("10 04 01", hex());
        byte[] buf = new byte[8];
        assertEquals(2, p.read(buf));
        assertEquals(0x12, buf[0]);
        assertEquals(0x34, buf[1]);
        // Return codes seen in these tests: -1 for no port, -2 for empty data, -3 for a failed
        // write, otherwise the count sent.
        assertEquals(-2, p.sendBytesData(new byte[0]));
    }

    @Test
    public void textAndTables() {
        PrinterInstance p = wifi();
        p.setFont(0, 1, 1, 1, 0);
        p.printText("Ab\n");
        Table t = new Table("Item|Qty", "|", new int[] {6, 4});
        t.addRow("Tea|2");
        p.printTable(t);
        // setFont(0, 1, 1, 1, 0) sent ESC ! 0x08, the emphasized bit in ESC/POS, and GS ! 0x11,
        // double width and height. Table cells are padded with spaces to their column widths:
        // "Item" and "Tea" to 6, "Qty" and "2" to 4.
        assertEquals("\u001B!\b\u001D!\u0011Ab\nItem  Qty \nTea   2   \n", text());
    }

    @Test
    public void images() {
        PrinterInstance p = wifi();
        p.printImage(corners(), PAlign.CENTER, 0, false);
        // Centered: ESC a 1, then GS v 0 with a width of 1 byte and a height of 3 rows and data 80
        // 00 01 (pixel 0 of row 0, an empty row, pixel 7 of row 2), then ESC a 0 back to left.
        assertEquals("1B 61 01 1D 76 30 00 01 00 03 00 80 00 01 1B 61 00", hex());
        p.printImage(corners(), PAlign.LEFT, 8, true);
        // With LEFT, 8 and true the output is one-row rasters two bytes wide whose first byte is
        // blank, and the blank middle row becomes ESC J 1, a one-dot feed.
        assertEquals("1B 61 00 1D 76 30 00 02 00 01 00 00 80 1B 4A 01 1D 76 30 00 02 00 01 00 00 01 1B 61 00", hex());
        p.printImageStylus(corners(), 1);
        // ESC 3 8 sets 8-dot line spacing. ESC * 1 with 8 columns then sends one byte per column,
        // with the top dot in bit 7: column 0 gives 0x80 and column 7 gives 0x20 for row 2. LF and
        // ESC 2 then restore the default spacing.
        assertEquals("1B 33 08 1B 2A 01 08 00 80 00 00 00 00 00 00 20 0A 1B 32", hex());
    }

    @Test
    public void barcodesAndLines() {
        PrinterInstance p = wifi();
        // The 16 returned is the byte count: GS w 2, GS h 50, GS H 2, GS k 69 (CODE39 with a
        // length), length 2, "A1" and LF, that is 3+3+3+3+1+2+1.
        assertEquals(16, p.printBarCode(new Barcode(PBarcodeType.CODE39, 2, 50, "A1")));
        assertEquals("1D 77 02 1D 68 32 1D 48 02 1D 6B 45 02 41 31 0A", hex());
        p.printhorizontalLine(16, 2, true, 4);
        assertEquals("16 02 FF FF 15 01 16 02 FF FF 15 01", hex());
    }

    @Test
    public void labelDrawing() {
        PrinterInstance p = wifi();
        p.pageSetup(LablePaperType.Size_58mm, 576, 200);
        p.drawBorder(2, 0, 0, 100, 80);
        p.drawText(0, 0, 100, 80, PAlign.LEFT, PAlign.LEFT, "abcdefghij", LableFontSize.Size_24, 0, 0, 0, 0,
                PRotate.Rotate_0);
        p.drawText(10, 90, "Hi", LableFontSize.Size_48, PRotate.Rotate_0, 1, 0, 0);
        p.drawBarCode(10, 150, "123", PBarcodeType.CODE93, 2, 40, PRotate.Rotate_0);
        p.drawText(0, 100, 100, 160, PAlign.LEFT, PAlign.LEFT, "abcdefghij", LableFontSize.Size_24, 0, 1, 0, 0,
                PRotate.Rotate_0); // reverse
        p.drawLine(1, 0, 190, 500, 190, true); // clamped to the 58 mm paper
        p.print(PRotate.Rotate_0, 0);
        assertEquals("! 0 200 200 200 1\r\nPAGE-WIDTH 576\r\nBOX 0 0 100 80 2\r\n"
                + "TEXT 24 0 0 0 abcdefgh\r\nTEXT 24 0 0 27 ij\r\n"
                + "SETMAG 2 2\r\nSETBOLD 1\r\nTEXT 24 0 10 90 Hi\r\nSETBOLD 0\r\nSETMAG 0 0\r\n"
                + "BARCODE 93 2 1 40 10 150 123\r\nTEXT 24 0 0 100 abcdefgh\r\nTEXT 24 0 0 127 ij\r\n"
                + "INVERSE-LINE 0 102 98 102 58\r\nLINE 0 190 383 190 1\r\nPRINT\r\n", text());
    }

    @Test
    public void tsplCommandsAndSettings() throws Exception {
        PrinterInstance p = wifi();
        p.pageSetupTSPL(0, 400, 240);
        p.drawBorderTSPL(2, 0, 0, 399, 239);
        p.drawTextTSPL(10, 10, false, 1, 1, PRotate.Rotate_90, "OK");
        p.drawBitmapTSPL(0, 0, 0, corners());
        p.setPrinterTSPL(4, 8);
        p.printTSPL(1, 1);
        // SIZE is the dots divided by 8: 400 gives 50 mm and 240 gives 30 mm. BITMAP sends one
        // byte per row, with cleared bits black: 7F for pixel 0 of row 0, FF for the blank row, FE
        // for pixel 7 of row 2. setPrinterTSPL(4, 8) appears only as DENSITY 8.
        assertEquals("SIZE 50 mm,30 mm\r\nCLS\r\nBOX 0,0,399,239,2\r\nTEXT 10,10,\"3\",90,1,1,\"OK\"\r\n"
                + "BITMAP 0,0,1,3,0,\u007F\u00FF\u00FE\r\nDENSITY 8\r\nPRINT 1,1\r\n", text());
        p.drawBarCodeTSPL(10, 10, PBarcodeType.ITF, 50, true, PRotate.Rotate_0, 2, 4, "1234");
        p.downloadBitmap2PrinterTSPL(false, new ByteArrayInputStream(new byte[] {'B', 'M'}), "LOGO.BMP",
                RuntimeEnvironment.getApplication());
        // ITF goes out as barcode type "25". DOWNLOAD names the file, gives the 2-byte length and
        // then the raw BM bytes.
        assertEquals("BARCODE 10,10,\"25\",50,1,0,2,4,\"1234\"\r\nDOWNLOAD \"LOGO.BMP\",2,BM\r\n", text());
    }

    @Test
    public void escPosSettings() {
        PrinterInstance p = wifi();
        p.initPrinter(); // its command is an empty literal: nothing is sent
        p.setLeftMargin(10);
        p.setPrinter(13, 1);
        p.cutPaper(0x42, 3);
        p.ringBuzzer(2);
        // setLeftMargin(10) gives GS L 0A 00, which is 10 little-endian; setPrinter(13, 1) gives
        // ESC a 1; cutPaper gives GS V 42 03; ringBuzzer(2) gives 1D 69 02.
        assertEquals("1D 4C 0A 00 1B 61 01 1D 56 42 03 1D 69 02", hex());
    }

    @Test
    public void statusQueries() {
        PrinterInstance p = wifi();
        printer.answerWith((byte) 0x37, (byte) 0x22, (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0);
        StringBuffer msg = new StringBuffer();
        assertEquals(0, p.getPrintingStatus(msg, 2000));
        assertEquals("当前打印已经完成", msg.toString());
        // The query GS ( H carries 6 bytes, 30 30 and "1234"; the queued reply 37 22 "1234" 00
        // repeats that same 1234, and getPrintingStatus returned 0.
        assertEquals("1D 28 48 06 00 30 30 31 32 33 34", hex());
        // getCurrentStatus's own query is an empty literal, so it only reads: give it a pending status byte
        printer.setStatus((byte) 0x60);
        p.sendBytesData(new byte[] {0x10, 0x04, 0x04});
        // 0x60 sets bits 5 and 6, the paper-end bits of an ESC/POS DLE EOT 4 reply, so isPaperOut
        // reads true.
        assertTrue(p.isPaperOut());
        printer.answerWith(); // a printer that does not answer has no status
        assertThrows(ReadException.class, p::getPrinterStatusTSPL);
    }

    @Test
    public void badParametersThrow() {
        PrinterInstance p = wifi();
        assertThrows(ParameterErrorException.class, () -> p.printTSPL(0, 1));
        assertThrows(ParameterErrorException.class, () -> p.drawLineTSPL(0, 0, 100, 100));
        // Rejected parameters send nothing and leave the connection usable: the only bytes
        // received are the later "-".
        p.printText("-");
        assertEquals("-", text());
    }

    @Test
    public void noPortGivesMinusOne() throws Exception {
        PrinterInstance p = PrinterInstance.getPrinterInstance("127.0.0.1", printer.getPort(), null);
        Field f = PrinterInstance.class.getDeclaredField("myPrinterPort");
        f.setAccessible(true);
        // Nulls the static port directly, so this instance has no connection at all.
        f.set(null, null);
        assertEquals(-1, p.sendBytesData(new byte[] {1}));
        assertEquals(-1, p.read(new byte[1]));
        assertThrows(PrinterPortNullException.class, p::printSelfTestTSPL);
    }

    @Test
    public void failedWriteGivesMinusThree() {
        PrinterInstance p = wifi();
        p.closeConnection(); // the port stays, closed: its write fails
        assertEquals(-3, p.sendBytesData(new byte[] {1}));
        // TSPL calls report the same failed write as a WriteException instead of a code.
        assertThrows(WriteException.class, p::printSelfTestTSPL);
    }

    @Test
    public void failedReadThrowsReadException() {
        PrinterInstance p = wifi();
        p.closeConnection(); // the port stays, closed: its read fails
        assertThrows(ReadException.class, p::getPrinterStatusTSPL);
        assertEquals(-1, p.getCurrentStatus()); // an error, not paper out
    }
}
