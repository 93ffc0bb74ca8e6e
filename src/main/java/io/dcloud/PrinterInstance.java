/*
 * Drives a receipt or label printer over Bluetooth, USB, serial or Wi-Fi, and offers three command
 * families: escape-sequence byte commands, a text-based label command set and the TSPL label
 * command set. One shared instance comes from the getPrinterInstance factories, which also build
 * the static port. openConnection must succeed before any output, and a failed open or
 * closeConnection clears the shared instance so the next factory call builds a fresh one. Every
 * write goes through sendBytesData, usually by way of printText, which encodes strings with
 * charsetName. Most TSPL methods check coordinates against paperWidthTSPL and paperHeightTSPL and
 * turn the -1 and -3 results of sendBytesData into exceptions, while the status queries pair a
 * write with timed read polling.
 */
package io.dcloud;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import com.printer.sdk.Barcode;
import com.printer.sdk.BasePrinterPort;
import com.printer.sdk.LabelPrint;
import com.printer.sdk.LabelPrint.FontSize;
import com.printer.sdk.PrinterConstants.LableFontSize;
import com.printer.sdk.PrinterConstants.LablePaperType;
import com.printer.sdk.PrinterConstants.PAlign;
import com.printer.sdk.PrinterConstants.PBarcodeType;
import com.printer.sdk.PrinterConstants.PRotate;
import com.printer.sdk.PrinterConstants.TwoDarCodeType;
import com.printer.sdk.Table;
import com.printer.sdk.bluetooth.BluetoothPort;
import com.printer.sdk.exception.ParameterErrorException;
import com.printer.sdk.exception.PrinterPortNullException;
import com.printer.sdk.exception.ReadException;
import com.printer.sdk.exception.WriteException;
import com.printer.sdk.serial.SerialPort;
import com.printer.sdk.usb.USBPort;
import com.printer.sdk.utils.Utils;
import com.printer.sdk.utils.XLog;
import com.printer.sdk.wifi.WiFiPort;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Works as a process-wide singleton: all constructors but the serial one are private, and the port
 * they build is held in a static field, so all instances share one connection.
 */
public class PrinterInstance {

    /**
     * The shared instance. Only the factories set it, and openConnection (on failure) and
     * closeConnection clear it. It is public and static, so any caller can read or reset it.
     */
    public static PrinterInstance mPrinter = null;
    /**
     * The one transport for the whole process. Each constructor overwrites it, so building a
     * second instance redirects every existing instance to the new port.
     */
    private static BasePrinterPort myPrinterPort;
    private static final String TAG = "PrinterInstance";
    /**
     * Encoding that printText applies to every string it sends, and through it to every label and
     * TSPL text command. It is set by setCharsetName without checks, or by setCharsetNameTSPL
     * against a fixed list.
     */
    private String charsetName = "";
    /**
     * Printable width in dots for the label commands, 576 by default. pageSetup resets it from the
     * paper type, and drawLine, drawBorder and the area drawText clamp their right edge to it.
     */
    int paperWidth;
    /**
     * Border thickness remembered from the last drawBorder or drawBorderTSPL call. The area text
     * methods pull their right edge in by this amount so text stays inside a frame drawn earlier;
     * it is 0 until a border is drawn.
     */
    int mLineWidth;
    /**
     * TSPL page bounds in dots, 440 by 1500 by default. pageSetupTSPL or the setters replace them,
     * and nearly every TSPL draw method rejects coordinates at or beyond them.
     */
    int paperWidthTSPL;
    int paperHeightTSPL;

    /**
     * Each constructor sets the same paper defaults and differs only in the port class it builds;
     * this one opens a Bluetooth port bound to the given device, and the handler is passed on to
     * the port.
     */
    private PrinterInstance(BluetoothDevice mdevices, Handler handler) {
        XLog.setLEVEL(XLog.WARN);
        paperWidth = 576;
        mLineWidth = 0;
        paperWidthTSPL = 440;
        paperHeightTSPL = 1500;
        myPrinterPort = new BluetoothPort(mdevices, handler);
    }

    /**
     * Builds a USB port; the Context and device go straight to USBPort.
     */
    private PrinterInstance(Context context, UsbDevice usbDevice, Handler handler) {
        XLog.setLEVEL(XLog.WARN);
        paperWidth = 576;
        mLineWidth = 0;
        paperWidthTSPL = 440;
        paperHeightTSPL = 1500;
        myPrinterPort = new USBPort(context, usbDevice, handler);
    }

    /**
     * This constructor is public, unlike the others. If building the serial port throws, the
     * exception is only printed and myPrinterPort keeps its earlier value, which is null when no
     * other port was ever built. In that case openConnection logs an error and returns false.
     */
    public PrinterInstance(File device, int baudrate, int flags, Handler handler) {
        XLog.setLEVEL(XLog.WARN);
        paperWidth = 576;
        mLineWidth = 0;
        paperWidthTSPL = 440;
        paperHeightTSPL = 1500;
        try {
            myPrinterPort = new SerialPort(device, baudrate, flags, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a network port for the given address and port number.
     */
    private PrinterInstance(String ipAddress, int portNumber, Handler handler) {
    	XLog.setLEVEL(XLog.WARN);
        paperWidth = 576;
        mLineWidth = 0;
        paperWidthTSPL = 440;
        paperHeightTSPL = 1500;
        
        myPrinterPort = new WiFiPort(ipAddress, portNumber, handler);
    }

    /**
     * All four factories are synchronized on the class and construct only when no instance exists.
     * Otherwise they return the existing one and ignore their arguments, so switching to another
     * device requires closeConnection (or a failed open) first.
     */
    public static synchronized PrinterInstance getPrinterInstance(BluetoothDevice bthDevice, Handler handler) {

        if (mPrinter == null) {
            mPrinter = new PrinterInstance(bthDevice, handler);
        }
        return mPrinter;
    }

    public static synchronized PrinterInstance getPrinterInstance(Context context, UsbDevice usbDevice, Handler handler) {

        if (mPrinter == null) {
            mPrinter = new PrinterInstance(context, usbDevice, handler);
        }
        return mPrinter;
    }
    
    public static synchronized PrinterInstance getPrinterInstance(String ipAddress, int portNumber, Handler handler) {

        if (mPrinter == null) {
            mPrinter = new PrinterInstance(ipAddress, portNumber, handler);
        }
        return mPrinter;
    }

    public static synchronized PrinterInstance getPrinterInstance(File device, int baudrate, int flags, Handler handler) {

        if (mPrinter == null) {
            mPrinter = new PrinterInstance(device, baudrate, flags, handler);
        }
        return mPrinter;
    }

    /**
     * Returns false without touching the port when none was built. A failed open also clears
     * mPrinter, so the next getPrinterInstance call creates a new instance and a new port instead
     * of reusing this one.
     */
    public boolean openConnection() {
        boolean isConnected = false;

        if (null == myPrinterPort) {
            XLog.e("printer", "no init the printer and myPrinterPort is null");
        } else {
            isConnected = myPrinterPort.open();
            if (!isConnected) {
                mPrinter = null;
            }
        }
        return isConnected;
    }

    /**
     * Clears mPrinter even when there is no port to close, so a later factory call always starts
     * from scratch. The static port object itself stays referenced until a constructor replaces
     * it.
     */
    public void closeConnection() {
        if (null == myPrinterPort) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            myPrinterPort.close();
        }
        mPrinter = null;
    }

    /**
     * Returns -1 when there is no port, -2 for null or empty data, -3 when any port write reports
     * a negative result, and the full input length on success. The TSPL wrappers map only -1 and
     * -3 to exceptions, so -2 passes through them silently.
     */
    public int sendBytesData(byte[] srcData) {
    	int iWrite = -3;
        if (null == myPrinterPort) {
            XLog.e(TAG, "sendBytesData failed! myPrinterPort is null");
            iWrite = -1;
        } else {
            if (null == srcData || srcData.length == 0) {
                XLog.w(TAG, "sendBytesData failed! srcData is null or srcData has no srcData!");
                iWrite = -2;
            } else {
            	// Serial and USB output is split into 512-byte packets. For example, 1300 bytes
            	// give packCount 2, so two 512-byte packets are sent, then a 276-byte tail. Other
            	// ports get the whole array in one write.
            	if(myPrinterPort instanceof SerialPort || myPrinterPort instanceof USBPort) {
            		// 串口和USB按512字节分包发送
            		int packSize=512,
            			iLen = srcData.length,
            		    packCount = iLen/packSize;
            		byte[] pack = new byte[packSize],
            			   tail = new byte[iLen-packCount*packSize];
            		// Data shorter than one packet, say 300 bytes, goes out in a single write, and
            		// the pack and tail buffers are not used.
            		if(packCount < 1) {
            			if( myPrinterPort.write( srcData ) < 0 ) {
            				return iWrite;
            			}
            		} else {
	            		// Each full packet is copied into the one reusable pack buffer before it
	            		// is written; a failed write stops the loop and returns -3 right away, so
	            		// later packets and the tail are never sent.
	            		for(int i=0;i<=packCount-1;i++) {
	            			System.arraycopy(srcData, i*packSize, pack, 0, packSize);
	            			if( myPrinterPort.write( pack ) < 0 ) {
	            				return iWrite;
	            			}
	            			// Pauses 20 ms after each full packet. A 10 KB buffer (20 packets)
	            			// therefore takes at least 400 ms. An interrupt is only printed and
	            			// the loop goes on.
	            			try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	            		}
	            		// The tail holds the bytes left after the full packets; when the length is
	            		// an exact multiple of 512 it has length zero.
	            		System.arraycopy(srcData, packCount*packSize, tail, 0, iLen-packCount*packSize);
	            		if( myPrinterPort.write( tail ) < 0 ) {
	    					return iWrite;
	    				}
            		}
            	} else{
            		if (myPrinterPort.write(srcData) < 0) {
            			return iWrite;
            		}
            	}
            	// Success is reported as the caller's full length, not as a sum of per-write
            	// counts, so a short port write that is not negative still counts as complete.
            	iWrite = srcData.length;
            }
        }

        return iWrite;
    }

    /**
     * Returns -1 with no port and -2 for a null or empty buffer; otherwise it returns whatever the
     * port's read returns, which the status methods below treat as a byte count, with 65535 as a
     * special value.
     */
    public int read(byte[] buffer) {
        int readLen = -2;
        if (null == myPrinterPort) {
            XLog.e(TAG, "sendBytesData failed! myPrinterPort is null");
            readLen = -1;
        } else {
            if (null == buffer || buffer.length == 0) {
                readLen = -2;
            } else {
                readLen = myPrinterPort.read(buffer);
            }
        }
        return readLen;
    }

    /**
     * Encodes the string and hands the bytes to sendBytesData, returning its result codes
     * unchanged. If the named charset is not supported, it falls back to the platform default
     * charset instead of failing. A null content throws before anything is sent.
     */
    public int printText(String content) {
        byte[] data = null;
        try {
            if (charsetName != "") {
                data = content.getBytes(charsetName);
            } else {
                data = content.getBytes("");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            data = content.getBytes();
        }
        return sendBytesData(data);
    }

    /**
     * Converts the bitmap into printer raster bytes, compressed or plain, with the given alignment
     * and left offset, and sends them. The send result is discarded.
     */
    public void printImage(Bitmap bitmap, PAlign alignType, int left, boolean isCompressed) {
        if (isCompressed)
            sendBytesData(Utils.compressBitmap2PrinterBytes(bitmap, alignType, left));
        else
            sendBytesData(Utils.bitmap2PrinterBytes(bitmap, alignType, left));
    }

    /**
     * Sends the grey-converted form of a colour bitmap built by Utils; compression is decided
     * inside that conversion.
     */
    public void printColorImg2Gray(Bitmap bitmap, PAlign alignType, int left, boolean isCompressed) {
        sendBytesData(Utils.convertGreyImg(bitmap, alignType, left, isCompressed));
    }

    /**
     * Stylus (dot-matrix) image path with pointNum fixed at 0; the three-argument overload passes
     * pointNum through.
     */
    public void printImageStylus(Bitmap bitmap, int multiple) {
        sendBytesData(Utils.bitmap2PrinterBytes_stylus(bitmap, multiple, 0));
    }

    public void printImageStylus(Bitmap bitmap, int multiple, int pointNum) {
        sendBytesData(Utils.bitmap2PrinterBytes_stylus(bitmap, multiple, pointNum));
    }

    /**
     * Table text goes through printText, so it is encoded with the current charsetName like any
     * other string.
     */
    public void printTable(Table table) {
        printText(table.getTableText());
    }

    /**
     * Sends the barcode's prebuilt byte sequence as-is and returns the sendBytesData code.
     */
    public int printBarCode(Barcode barcode) {
        return sendBytesData(barcode.getBarcodeData());
    }

    /**
     * 打印横线的函数
     *
     * @param lineLength 横线的长度(不是8的整数倍时向下取整为8的整数倍)
     * @param lineWith   横线的宽度(重复的行数)
     * @param isSolidline 是否是实线
     * @param interval 线型，取4或8，虚线时决定点与点之间的间隔，其它值不填充点数据
     */
    public int printhorizontalLine(int lineLength, int lineWith, boolean isSolidline, int interval) {
        // Rounds the length down to whole bytes of 8 dots. For example, lineLength 100 becomes 96,
        // giving byteCount 12; any length below 8 gives 0 data bytes.
        if (lineLength % 8 != 0) {
            lineLength = ((lineLength / 8) * 8);
        }
        XLog.i(TAG, "lineLength:" + lineLength);
        int byteCount = lineLength / 8;
        XLog.i(TAG, "byteConuts:" + byteCount);
        int index = 0;
        // Each line record is 2 header bytes, byteCount data bytes and 2 trailer bytes. With
        // byteCount 12 that is 16 bytes, and lineWith 3 makes totalBytes 48.
        byte[] lineBytes = new byte[4 + byteCount];//一个横线为位图点阵的宽为byteCount,高为1的位图
        byte[] totalBytes = new byte[lineBytes.length * lineWith];//把一行重复lineWith次
        /***设置一行图片宽度为byteCount*(8*1)，高度为1点倍的图片***/
        byte dot_v_low = 0x16;
        lineBytes[index++] = dot_v_low;
        byte dot_h_width = (byte) byteCount;
        lineBytes[index++] = dot_h_width;

		/*设置位图的点数据***/
        byte fill_data = (byte) 0xFF;//填充位图点阵
        byte clear_data;
        byte _8Pixel_data;
        // A solid line fills every data byte. A dashed line alternates fill and clear bytes for
        // interval 8, or repeats the half-filled byte 0xF0 (four dots on, four off) for interval
        // 4.
        if (isSolidline) {
            clear_data = fill_data;
            _8Pixel_data = fill_data;
        } else {
            clear_data = 0x00;//清空位图点阵
            _8Pixel_data = (byte) 0xF0;//虚线时,默认的每一个字节效果
        }
        switch (interval) {
            case 4:
                for (int i = 0; i < byteCount; i++) {
                    lineBytes[index++] = _8Pixel_data;
                }
                break;
            case 8:
                // For interval 8 the bytes alternate filled and cleared 8-dot blocks. An odd count
                // such as 5 gives fill, clear, fill, clear, fill, so the line starts and ends with
                // a filled block.
                if (byteCount % 2 == 0) {
                    for (int i = 0; i < byteCount / 2; i++) {
                        lineBytes[index++] = fill_data;
                        lineBytes[index++] = clear_data;
                    }
                } else {
                    for (int i = 0; i < (byteCount / 2); i++) {
                        lineBytes[index++] = fill_data;
                        lineBytes[index++] = clear_data;
                    }
                    lineBytes[index++] = fill_data;
                }
                break;
            default:
                break;
        }

        byte print_height_l = 0x15;
        lineBytes[index++] = print_height_l;
        byte print_height_h = 1;
        lineBytes[index++] = print_height_h;
        // Copies the finished record lineWith times back to back, one per dot row. lineWith 0
        // leaves totalBytes empty, and sendBytesData then returns -2.
        for (int i = 0; i < lineWith; i++) {
            System.arraycopy(lineBytes, 0, totalBytes, lineBytes.length * i, lineBytes.length);
        }
        // Before sending, the bytes are logged as hex and passed to Utils.write2File under
        // /sdcard/Logs.
        XLog.w(TAG, Utils.bytesToHexString(totalBytes, totalBytes.length));
        Utils.write2File(totalBytes, "/sdcard/Logs", "b.txt", true);
        return sendBytesData(totalBytes);
    }

    public int getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(int paperWidth) {
        this.paperWidth = paperWidth;
    }

    /*构建指令 标签机打印 start*/
    public void pageSetup(LablePaperType paperWidth, int pageWidth, int pageHeight) {
        // Only the three listed paper types change paperWidth (384, 576 or 724 dots); any other
        // value keeps the current width. The page command itself uses pageWidth and pageHeight,
        // not the paper type.
        switch (paperWidth) {
            case Size_58mm:
                setPaperWidth(384);
                break;
            case Size_80mm:
                setPaperWidth(576);
                break;
            case Size_100mm:
                setPaperWidth(724);
                break;
        }
        printText(LabelPrint.label_set_page(pageWidth, pageHeight, 0));
    }

    /**
     * @param startX       绘制直线开始点的X坐标值
     * @param startY       绘制直线开始点的Y坐标值
     * @param endX         绘制直线结束点的X坐标值
     * @param endY         绘制直线结束点的Y坐标值
     * @param lineWidth    直线宽度（大于5时按1处理）
     * @param isSolidLine  true 为实线，false为虚线
     */
    public void drawLine(int lineWidth, int startX, int startY, int endX, int endY, boolean isSolidLine) {
        // A lineWidth above 5 is sent as 1. The end x is clamped using the width as passed: with
        // paperWidth 576, lineWidth 3 and endX 575, the sum 578 exceeds 576, so endX becomes 573.
        printText(LabelPrint.label_put_lines(lineWidth > 5 ? 1 : lineWidth, startX,
                startY, (endX + lineWidth) > paperWidth ? (paperWidth - lineWidth) : endX, endY, isSolidLine));
    }

    public void drawBorder(int lineWidth, int top_left_x, int top_left_y, int bottom_right_x, int bottom_right_y) {
        // The clamp runs before lineWidth is limited, so it uses the width as passed. Only after
        // that is lineWidth reduced (values above 5 become 1) and stored.
        bottom_right_x = (bottom_right_x + lineWidth) > paperWidth ? (paperWidth - lineWidth) : bottom_right_x;
        lineWidth = lineWidth > 5 ? 1 : lineWidth;
        // Storing the width here is what lets the area drawText, called afterwards, keep its text
        // inside this box; drawing the border after the text would not affect text already sent.
        mLineWidth = lineWidth;
        printText(LabelPrint.label_put_box(lineWidth, top_left_x, top_left_y, bottom_right_x, bottom_right_y));
    }

    /**
     * FontSize turns the enum into the printer's font number and size. An underline outside 0 to 2
     * becomes 0, and reverse is passed through unchecked.
     */
    public void drawText(int text_x, int text_y, String text, LableFontSize fontSize, PRotate rotate, int bold, int reverse, int underline) {
        FontSize FS = new FontSize();
        FS.getFontAndSize(fontSize);
        int font = FS.getFont();
        int size = FS.getSize();
        printText(LabelPrint.label_put_text(text_x, text_y, text, font, size, rotate, bold, (underline < 0 || (underline > 2)) ? 0 : underline, reverse));
    }

    public void drawText(int area_start_x, int area_start_y, int area_end_x, int area_end_y, PAlign xAlign, PAlign yAlign, String text, LableFontSize fontSize, int bold, int reverse, int underline, int deleteline, PRotate rotate) {
        // Pulls the right edge in when the area plus the last border width would overrun the
        // paper: with paperWidth 576, mLineWidth 2 and area_end_x 576, the edge becomes 574.
        area_end_x = (mLineWidth + area_end_x) > this.paperWidth ? (this.paperWidth - mLineWidth) : area_end_x;
        int areaWidth = area_end_x - area_start_x;
        int areaHeight = area_end_y - area_start_y;
        // Dot height of one text row, used only for vertical placement and row spacing; it stays
        // 24 for any enum value not listed.
        int fontRealSize = 24;
        switch (fontSize) {
            case Size_16:
                fontRealSize = 16;
                break;
            case Size_24:
                fontRealSize = 24;
                break;
            case Size_32:
                fontRealSize = 32;
                break;
            case Size_48:
                fontRealSize = 48;
                break;
            case Size_64:
                fontRealSize = 64;
                break;
            case Size_72:
                fontRealSize = 72;
                break;
            case Size_96:
                fontRealSize = 96;
                break;
        }
        // Utils.dealContent breaks the text into rows that fit the area, keyed 0 to n-1. Below,
        // element 0 of each row is parsed as its pixel width and element 1 is the text sent.
        Map<Integer, String[]> content = Utils.dealContent(text, areaWidth, areaHeight, fontSize);
        for (int i = 0; i < content.size(); i++) {
            int text_x;
            int nowY;
            // x 坐标处理
            // 居中
            if (xAlign == PAlign.CENTER) {
                // Centering splits the leftover width evenly: an area 400 wide with a row 160 wide
                // puts text_x at area_start_x + 120. END puts the row flush right at area_start_x
                // + 240.
                text_x = area_start_x + (areaWidth - Integer.parseInt(content.get(i)[0])) / 2;
            } else if (xAlign == PAlign.END) {
                text_x = area_start_x + (areaWidth - Integer.parseInt(content.get(i)[0]));

            } else {// 默认居左
                text_x = area_start_x;
            }
            // y 坐标处理
            int text_y;

            if (yAlign == PAlign.CENTER) {
                // Vertical placement uses the whole block height, rows times font height, without
                // the 3-dot gaps. Two 24-dot rows centred in a 200-dot area start 76 dots down.
                text_y = area_start_y + (areaHeight - content.size() * fontRealSize) / 2;
            } else if (yAlign == PAlign.END) {
                text_y = area_end_y - content.size() * fontRealSize;
            } else {// 默认居上
                text_y = area_start_y;
            }
            XLog.i(TAG, "area_start_x:" + area_start_x + "area_end_x" + area_end_x + "areaWidth:" +
                    areaWidth + "text_x:" + text_x + "" + Integer.parseInt(content.get(i)[0]));
            // Row i sits at text_y + i*(fontRealSize + 3); the i == 0 branch gives the same value.
            // For 24-dot rows starting at y 76, row 1 lands at 103.
            if (i == 0) {
                nowY = text_y + i * fontRealSize;
            } else {
                nowY = text_y + i * fontRealSize + i * 3;
            }
            String rowContent = content.get(i)[1];
            underline = (underline < 0 || (underline > 2)) ? 0 : underline;
            // Each row is drawn with reverse 0; inversion is instead applied once to the whole
            // area after the last row.
            drawText(text_x, nowY, rowContent, fontSize, rotate, bold, 0, underline);
            // the area is inverted once, after its last row is drawn
            if (reverse == 1 && i == content.size() - 1) {
                // The inversion's right edge is clamped against a fixed 576 rather than
                // paperWidth, then moved left by mLineWidth; its top is moved down by mLineWidth
                // so the inverted band stays inside a border.
                int inverse_end_x = (mLineWidth + area_end_x) > 576 ? (576 - mLineWidth) : area_end_x;
                inverse_end_x = inverse_end_x - mLineWidth;
                int inverse_start_y = area_start_y + mLineWidth;
                // The last value is the band height: with area_start_y 10, mLineWidth 2 and
                // area_end_y 110, the band starts at y 12 and is 98 dots high.
                String cmd = "INVERSE-LINE " + area_start_x + " " + (inverse_start_y) + " "
                        + inverse_end_x + " " + inverse_start_y + " " + (area_end_y - inverse_start_y) + "\r\n";
                printText(cmd);
                XLog.i("", cmd);
            }
        }
    }

    /**
     * Barcode types not listed in the switch keep the initial type string "128".
     */
    public void drawBarCode(int start_x, int start_y, String text, PBarcodeType type, int linewidth, int height, PRotate rotate) {
        String codeType = "128";
        switch (type) {
            case CODE93:
                codeType = "93";
                break;
            case CODE128:
                codeType = "";
                break;
            case CODABAR:
                codeType = "";
                break;
            case ITF:
                codeType = "I2OF5";
                break;
            case EAN13Plus2:
                codeType = "EAN132";
                break;
            case EAN13Plus5:
                codeType = "EAN135";
                break;
            case EAN8Plus2:
                codeType = "EAN82";
                break;
        }
        // Any rotation other than Rotate_0 is sent as flag 1, so 90, 180 and 270 degrees are not
        // told apart.
        int rotateFlag = 0;
        if (rotate == PRotate.Rotate_0) {
            rotateFlag = 0;
        } else {
            rotateFlag = 1;
        }
        printText(LabelPrint.label_put_barcode(start_x, start_y, text, codeType, rotateFlag, linewidth, height));
    }

    /**
     * Alignment is split between the printer and this method: horizontal alignment is sent as the
     * code xa (0 start, 1 centre, 2 end) on the area line, while vertical placement is computed
     * here.
     */
    public void drawBarCode(int area_start_x, int area_start_y, int area_end_x, int area_end_y, PAlign xAlign, PAlign yAlign, int start_x, int start_y, String text, PBarcodeType type, int linewidth, int height, PRotate rotate) {// linewidth 为条形码宽度用点数表示,height为高度
        int xa = 0;// 在 area 中的水平对齐方式
        if (xAlign == PAlign.CENTER) {
            xa = 1;
        } else if (xAlign == PAlign.END) {
            xa = 2;
        }
        // Vertical placement uses the barcode height: an area from y 0 to 100 with height 40
        // centres the code at y 30, and END puts it at y 60.
        int ya;
        if (yAlign == PAlign.CENTER) {
            ya = area_start_y + (area_end_y - area_start_y - height) / 2;
        } else if (yAlign == PAlign.END) {
            ya = area_end_y - height;
        } else {
            ya = area_start_y;
        }

        // Types not matched below keep "128".
        String barcodeType = "128";
        if (type == PBarcodeType.CODABAR) {
            barcodeType = "CODABAR";
        } else if (type == PBarcodeType.CODE128) {
            barcodeType = "128";
        } else if (type == PBarcodeType.CODE39) {
            barcodeType = "39";
        } else if (type == PBarcodeType.CODE93) {
            barcodeType = "93";
        } else if (type == PBarcodeType.JAN8_EAN8) {
            barcodeType = "";
        } else if (type == PBarcodeType.JAN3_EAN13) {
            barcodeType = "";
        } else if (type == PBarcodeType.UPC_A) {
            barcodeType = "UPCA";
        } else if (type == PBarcodeType.UPC_E) {
            barcodeType = "UPCE";
        }
        // 设置打印区域
        String str = "" + area_start_x + " " + area_start_y + " " + area_end_x + " " + area_end_y + " " + xa + "\r\n";
        // The first line carries the area corners and xa, the second the barcode itself at the
        // area's left x, and a third command follows; they go out in that order as three separate
        // writes.
        XLog.i("", "-------------------------" + str);
        printText(str);
        String st1 = "";
        if (rotate == PRotate.Rotate_0) {
            st1 = "";
        } else {
            st1 = "";
        }
        // The fixed 2 sits between the line width and height fields of the barcode line.
        String str2 = st1 + " " + barcodeType + " " + linewidth + " " + 2 + " " + height + " " + area_start_x + " " + ya + " " + text + "\r\n";

        printText(str2);
        XLog.i("", "-----------------------" + str2);
        String str3 = "";
        printText(str3);
        XLog.i("", "---------------------" + str3);

    }

    /**
     * The error level is chosen from lel 0 to 3, and any other lel keeps the initial value. The
     * text sits on its own line, closed by an ENDQR line.
     */
    public void drawQrCode(int start_x, int start_y, String text, PRotate rotate, int ver, int lel) {
        String level = "";
        if (lel == 0) {
            level = "";
        } else if (lel == 1) {
            level = "";
        } else if (lel == 2) {
            level = "";
        } else if (lel == 3) {
            level = "";
        }
        String rot = "";
        if (rotate != PRotate.Rotate_0) {
            rot = "";
        }
        final String cmd = rot + "" + start_x + " " + start_y + "" + ver + "\r\n" + level + "" + text + "\r\n" + "ENDQR" + "\r\n";
        printText(cmd);
        XLog.i("", cmd);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void drawGraphic(int start_x, int start_y, int bmp_size_x, int bmp_size_y, Bitmap bmp) {
        // Row width in bytes is the bitmap width rounded up to whole bytes: 100 dots give 13
        // bytes.
        int width = 0;
        if (bmp.getWidth() % 8 == 0) {
            width = (bmp.getWidth()) / 8;
        } else {
            width = (bmp.getWidth() / 8) + 1;
        }
        // The command uses the bitmap's own size; bmp_size_x and bmp_size_y play no part. The
        // image data is added as a string from LabelPrint.bmp2str.
        String cmd = "" + width + " " + bmp.getHeight() + " " + start_x + " " + start_y + " " + LabelPrint.bmp2str(bmp);
        printText(cmd);
        XLog.i("", cmd);
    }

    // 添加只绘制图片的功能（注意start_x,start_y只是对应图片左上角的坐标）
    public void drawGraphic(int start_x, int start_y, Bitmap bmp) {
        int width = 0;
        if (bmp.getWidth() % 8 == 0) {
            width = (bmp.getWidth()) / 8;
        } else {
            width = (bmp.getWidth() / 8) + 1;
        }

        // Header with byte width, height and position; the raw bitmap bytes follow it directly in
        // the same buffer.
        String cmd = "" + width + " " + bmp.getHeight() + " " + start_x + " " + start_y + " ";
        byte[] bytes = null;
        try {
            bytes = cmd.getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Header and image bytes are joined into one array so they go out in a single
        // sendBytesData call, chunked together on serial and USB. If the header encoding throws,
        // bytes stays null and the copy fails.
        byte[] bmp2bytes = LabelPrint.bmp2bytes(bmp);
        byte[] cmdbyte = new byte[bytes.length + bmp2bytes.length];
        System.arraycopy(bytes, 0, cmdbyte, 0, bytes.length);
        System.arraycopy(bmp2bytes, 0, cmdbyte, bytes.length, bmp2bytes.length);
        sendBytesData(cmdbyte);
    }

    public void drawGraphic(int area_start_x, int area_start_y, int area_end_x, int area_end_y, PAlign xAlign, PAlign yAlign, int bmp_size_x, int bmp_size_y, Bitmap bmp) {
        int start_x = 0;
        int start_y = 0;
        // The bitmap is first scaled to the requested size, so alignment below works with the
        // scaled dimensions.
        Bitmap tmpbmp = Bitmap.createScaledBitmap(bmp, bmp_size_x, bmp_size_y, true);
        int imageHeight = tmpbmp.getHeight();
        int imageWidth = tmpbmp.getWidth();

        // For CENTER the image sits in the middle of the area: an area from x 0 to 400 and a
        // 100-wide image give start_x 150. END gives 300.
        if (xAlign == PAlign.CENTER) {
            start_x = area_start_x + (area_end_x - area_start_x - imageWidth) / 2;
        } else if (xAlign == PAlign.END) {
            start_x = area_end_x - imageWidth;
        } else {
            start_x = area_start_x;
        }

        if (yAlign == PAlign.CENTER) {
            start_y = area_start_y + (area_end_y - area_start_y - imageHeight) / 2;
        } else if (yAlign == PAlign.END) {
            start_y = area_end_y - imageHeight;

        } else {
            start_y = area_start_y;
        }
        // Hands the scaled bitmap and its computed top-left corner to the deprecated five-argument
        // overload, which builds the string command.
        drawGraphic(start_x, start_y, tmpbmp.getWidth(), tmpbmp.getHeight(), tmpbmp);
    }

    /**
     * Sends the command that prints the built label with the given rotation and skip value.
     */
    public void print(PRotate rotate, int skip) {
        printText(LabelPrint.label_print(rotate, skip));
    }

    /*************************************************TSPL指令***************************************************************/
    /**
     * 获取纸宽（单位：点 ）
     *
     * @return 返回默认值440
     */
    public int getPaperWidthTSPL() {
        return paperWidthTSPL;
    }

    /**
     * 获取纸高 （单位：点）
     *
     * @return 返回默认值1500
     */
    public int getPaperHeithtTSPL() {
        return paperHeightTSPL;
    }

    /**
     * 设置纸宽 （单位：点）
     *
     * @param paperWidth
     */
    public void setPaperWidthTSPL(int paperWidth) {
        // The TSPL setters only change the bounds used for argument checks; they send nothing to
        // the printer.
        this.paperWidthTSPL = paperWidth;
    }

    /**
     * 设置纸高 （单位：点）
     *
     * @param paperHeight
     */
    public void setPaperHeightTSPL(int paperHeight) {
        this.paperHeightTSPL = paperHeight;
    }

    /**
     * 页面设置(Size)
     *
     * @param paperSizeType 纸张的尺寸类型，取值范围：0-2
     * @param pageWidth     页的宽
     * @param pageHeight    页的高
     * @throws WriteException
     * @throws PrinterPortNullException
     * @throws ParameterErrorException
     */
    public void pageSetupTSPL(int paperSizeType, int pageWidth, int pageHeight) throws WriteException,
            PrinterPortNullException, ParameterErrorException {

        // Rejects a paper type outside 0 to 2 and any page size that is zero or negative before
        // anything is sent.
        if (paperSizeType < 0 || paperSizeType > 2 || pageWidth < 0 || pageWidth == 0
                || pageHeight < 0 || pageHeight == 0)
            throw new ParameterErrorException("");
        // Each paper type caps the page size and then sets the TSPL bounds. Type 1 allows up to
        // 640 by 1800, so a 700-dot-wide page throws and leaves the bounds unchanged.
        switch (paperSizeType) {
            case 0:
                if (pageHeight > 360 || pageWidth > 448)
                    throw new ParameterErrorException("");
                setPaperWidthTSPL(448);
                setPaperHeightTSPL(360);
                break;
            case 1:
                if (pageHeight > 1800 || pageWidth > 640)
                    throw new ParameterErrorException("");
                setPaperWidthTSPL(640);
                setPaperHeightTSPL(1800);
                break;
            case 2:
                if (pageHeight > 1800 || pageWidth > 816)
                    throw new ParameterErrorException("");
                setPaperWidthTSPL(816);
                setPaperHeightTSPL(1800);
                break;
        }
        // Only -1 (no port) and -3 (write failed) become exceptions; the same mapping is used by
        // every TSPL method that sends.
        int result = printText(LabelPrint.label_set_pageTSPL(pageWidth, pageHeight));
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 打印直线
     *
     * @param startX     起点x坐标
     * @param startY     起点y坐标
     * @param lineLength 直线长度
     * @param lineHeight 直线高度
     * @throws WriteException
     * @throws PrinterPortNullException
     * @throws ParameterErrorException
     * @throws Exception
     */
    public void drawLineTSPL(int startX, int startY, int lineLength, int lineHeight)
            throws WriteException, PrinterPortNullException, ParameterErrorException,
            Exception {

        // The start point must lie inside the page, and the length and height must be positive and
        // no larger than the page width and height.
        if (startX < 0 || startY < 0 || lineLength < 0 || lineLength == 0 || lineHeight < 0
                || lineHeight == 0 || startX > paperWidthTSPL || startX == paperWidthTSPL
                || startY == paperHeightTSPL || startY > paperHeightTSPL
                || lineHeight > paperHeightTSPL || lineLength > paperWidthTSPL)
            throw new ParameterErrorException("");

        // At least one side must be 5 dots or less, so only thin horizontal or vertical bars pass:
        // 200 by 3 is accepted, 200 by 10 throws.
        if (lineLength > 5 && lineHeight > 5) {
            throw new ParameterErrorException("");
        }
        int result = printText(LabelPrint.label_put_linesTSPL(startX, startY, lineLength,
                lineHeight));
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 打印矩形边框
     *
     * @param lineWidth      矩形线宽
     * @param top_left_x     左上角的点阵坐标
     * @param top_left_y     左上角的点阵坐标
     * @param bottom_right_x 右下角的点阵坐标
     * @param bottom_right_y 右下角的点阵坐标
     * @throws WriteException
     * @throws PrinterPortNullException
     * @throws ParameterErrorException
     */
    public void drawBorderTSPL(int lineWidth, int top_left_x, int top_left_y,
                               int bottom_right_x, int bottom_right_y) throws WriteException, PrinterPortNullException,
            ParameterErrorException {

        // Both corners must lie within the page, the bottom-right values may not be 0, and
        // lineWidth must be 1 to 5.
        if ((top_left_x < 0) || (top_left_y < 0) || (bottom_right_x < 0)
                || (bottom_right_y < 0) || top_left_x > paperWidthTSPL
                || top_left_x == paperWidthTSPL || top_left_y == paperHeightTSPL
                || top_left_y > paperHeightTSPL || bottom_right_x > paperWidthTSPL
                || bottom_right_y > paperHeightTSPL || bottom_right_x == 0 || bottom_right_y == 0
                || lineWidth < 0 || lineWidth == 0 || lineWidth > 5)
            throw new ParameterErrorException("");
        // Remembered so that a later area drawTextTSPL keeps its text inside this box, as in the
        // label-printer drawBorder.
        this.mLineWidth = lineWidth;
        int result = printText(LabelPrint.label_put_boxTSPL(lineWidth, top_left_x, top_left_y,
                bottom_right_x, bottom_right_y));
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 打印文本
     * @param start_x             标签起点的x坐标
     * @param start_y             标签起点的y坐标
     * @param isSimplifiedChinese 是否为简体中文
     * @param xMultiplication     x方向放大倍数，取值范围：1-4
     * @param yMultiplication     y方向放大倍数，取值范围：1-4
     * @param rotate              旋转方向
     * @param content             打印文本的内容
     * @throws WriteException
     * @throws PrinterPortNullException
     * @throws ParameterErrorException
     */
    public void drawTextTSPL(int start_x, int start_y, boolean isSimplifiedChinese,
                             int xMultiplication, int yMultiplication, PRotate rotate, String content)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        // The start must lie inside the page and both magnifications must be 1 to 4; content is
        // not checked here.
        if (start_x < 0 || start_y < 0 || xMultiplication < 1 || yMultiplication < 1
                || start_x > paperWidthTSPL || start_x == paperWidthTSPL
                || start_y > paperHeightTSPL || start_y == paperHeightTSPL
                || xMultiplication > 4 || yMultiplication > 4)
            throw new ParameterErrorException("");
        int result = printText(LabelPrint.label_put_textTSPL(start_x, start_y, isSimplifiedChinese,
                xMultiplication, yMultiplication, rotate, content));
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 打印文本
     * @param area_start_x        左上角的点阵坐标
     * @param area_start_y        左上角的点阵坐标
     * @param area_end_x          右下角的点阵坐标
     * @param area_end_y          右下角的点阵坐标
     * @param xAlign              在 area 中水平对齐方式
     * @param yAlign              在 area 中垂直对齐方式
     * @param isSimplifiedChinese 是否为简体中文
     * @param xMultiplication     x方向放大倍数，取值范围：1-4
     * @param yMultiplication     y方向放大倍数，取值范围：1-4
     * @param rotate              旋转方向
     * @param content             打印文本的内容
     * @throws WriteException
     * @throws PrinterPortNullException
     * @throws ParameterErrorException
     */
    public void drawTextTSPL(int area_start_x, int area_start_y, int area_end_x,
                             int area_end_y, PAlign xAlign, PAlign yAlign, boolean isSimplifiedChinese,
                             int xMultiplication, int yMultiplication, PRotate rotate, String content)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        // Unlike the single-point overload, this one also rejects null or empty content and zero
        // end coordinates.
        if (area_start_x < 0 || area_start_y < 0 || area_end_x < 0 || area_end_x == 0
                || area_end_y < 0 || area_end_y == 0 || area_start_x > paperWidthTSPL
                || area_start_x == paperWidthTSPL || area_start_y == paperHeightTSPL
                || area_start_y > paperHeightTSPL || area_end_x > paperWidthTSPL
                || area_end_y > paperHeightTSPL || xMultiplication < 1 || xMultiplication > 4
                || yMultiplication < 1 || yMultiplication > 4 || content == null || content.equals(""))
            throw new ParameterErrorException("");
        // Same border-aware clamp as the label version: with paperWidthTSPL 440, mLineWidth 2 and
        // area_end_x 440, the right edge becomes 438.
        area_end_x = (mLineWidth + area_end_x) > this.paperWidthTSPL ? (this.paperWidthTSPL - mLineWidth)
                : area_end_x;
        int areaWidth = area_end_x - area_start_x;
        int areaHeight = area_end_y - area_start_y;
        // Rows are broken to fit the area width at the given horizontal magnification; each row
        // again holds its pixel width in element 0 and its text in element 1.
        Map<Integer, String[]> lines = Utils.dealContentTL(content, areaWidth, areaHeight,
                xMultiplication);
        for (int i = 0; i < lines.size(); i++) {
            int text_x;
            int nowY;
            // x 坐标处理
            // 居中
            if (xAlign == PAlign.CENTER) {
                text_x = area_start_x
                        + (areaWidth - Integer.parseInt(lines.get(i)[0])) / 2;
            } else if (xAlign == PAlign.END) {
                text_x = area_start_x + (areaWidth - Integer.parseInt(lines.get(i)[0]));

            } else {// 默认居左
                text_x = area_start_x;
            }
            // 按纵向放大倍数得到字高（单位：点）
            int fontRealSize = 24;
            // Row height is 24 dots times the vertical magnification, so yMultiplication 3 gives
            // 72-dot rows.
            switch (yMultiplication) {
                case 1:
                    fontRealSize = 24;
                    break;
                case 2:
                    fontRealSize = 48;
                    break;
                case 3:
                    fontRealSize = 72;
                    break;
                case 4:
                    fontRealSize = 96;
                    break;
            }
            // y 坐标处理
            int text_y;

            // With CENTER and a block taller than the area, text_y can come out negative; the
            // single-point call then throws ParameterErrorException, after any earlier rows have
            // already been sent.
            if (yAlign == PAlign.CENTER) {
                text_y = area_start_y
                        + (areaHeight - lines.size() * fontRealSize) / 2;
            } else if (yAlign == PAlign.END) {
                text_y = area_end_y - lines.size() * fontRealSize;
            } else {// 默认居上
                text_y = area_start_y;
            }
            XLog.i(TAG,
                    "area_start_x:" + area_start_x + "area_end_x" + area_end_x
                            + "areaWidth:" + areaWidth + "text_x:" + text_x + ""
                            + Integer.parseInt(lines.get(i)[0]));
            if (i == 0) {
                nowY = text_y + i * fontRealSize;
            } else {
                nowY = text_y + i * fontRealSize + i * 3;
            }
            String rowContent = lines.get(i)[1];
            // Each row goes through the single-point overload, which checks the computed point
            // again and throws on the first row outside the page.
            drawTextTSPL(text_x, nowY, isSimplifiedChinese, xMultiplication, yMultiplication,
                    rotate, rowContent);
        }
    }

    /**
     * 打印条形码
     *
     * @param start_x      标签起点的x坐标
     * @param start_y      标签起点的y坐标
     * @param type         标识条码的类型
     * @param height       条码高度
     * @param isReadable   是否显示文本字符，true(是);false(否)
     * @param rotate       条码的旋转角度.(Rotate_0, Rotate_90, Rotate_180, Rotate_270)
     * @param narrowWidth  窄条宽度
     * @param wideWidth    宽条宽度
     * @param content      条码内容
     * @throws WriteException
     * @throws PrinterPortNullException
     * @throws ParameterErrorException
     */
    public void drawBarCodeTSPL(int start_x, int start_y, PBarcodeType type, int height,
                                boolean isReadable, PRotate rotate, int narrowWidth, int wideWidth, String content)
            throws WriteException, PrinterPortNullException, ParameterErrorException {

        // The start must lie inside the page, the height must be 1 to the page height and content
        // must not be empty; narrowWidth and wideWidth go through unchecked.
        if (start_x < 0 || start_y < 0 || start_x > paperWidthTSPL
                || start_x == paperWidthTSPL || start_y > paperHeightTSPL
                || start_y == paperHeightTSPL || height < 0 || height == 0
                || height > paperHeightTSPL || content == null || content.equals(""))
            throw new ParameterErrorException("");

        // Barcode types not listed keep the initial type string "128".
        String codeType = "128";
        switch (type) {
            case JAN128:
                codeType = "EAN128";
                break;
            case CODE39:
                codeType = "";
                break;
            case CODE93:
                codeType = "93";
                break;
            case CODE128:
                codeType = "";
                break;
            case CODABAR:
                codeType = "";
                break;
            case ITF:
                codeType = "25";
                break;
            case EAN13Plus2:
                codeType = "EAN13+2";
                break;
            case EAN13Plus5:
                codeType = "EAN13+5";
                break;
            case EAN8Plus2:
                codeType = "EAN8+2";
                break;
        }

        int readable = 0;
        if (isReadable) {
            readable = 1;
        } else {
            readable = 0;
        }

        // Rotation is sent in degrees; an unmatched value stays 0.
        int rotation = 0;
        if (rotate == PRotate.Rotate_0) {
            rotation = 0;
        } else if (rotate == PRotate.Rotate_90) {
            rotation = 90;
        } else if (rotate == PRotate.Rotate_180) {
            rotation = 180;
        } else if (rotate == PRotate.Rotate_270) {
            rotation = 270;
        }
        int result = printText(LabelPrint.label_put_drawBarcodeTSPL(start_x, start_y, codeType,
                height, readable, rotation, narrowWidth, wideWidth, content));
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 打印各种二维码
     * @param start_x     标签起点的x坐标
     * @param start_y     标签起点的y坐标
     * @param type        二维码类型 (QR/DMATRIX)
     * @param lel         当type为QR时，指纠错级别，取值范围：0-3；当type为DMATRIX时，取值范围：0-纸高
     * @param width       当type为QR时，指宽度，取值范围：1-6；当type为DMATRIX时，取值范围：0-纸宽
     * @param rotate      条码的旋转角度：（Rotate_0, Rotate_90, Rotate_180, Rotate_270）
     * @param content     二维码内容
     * @throws WriteException
     * @throws PrinterPortNullException
     * @throws ParameterErrorException
     */
    public void draw2DBarCodeTSPL(int start_x, int start_y, TwoDarCodeType type, int lel, int width,
                                  PRotate rotate, String content) throws WriteException, PrinterPortNullException,
            ParameterErrorException {
        // Only the start point is checked here; lel and width are checked per code type below.
        if (start_x < 0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL || start_y < 0
                || start_y > paperHeightTSPL || start_y == paperHeightTSPL)
            throw new ParameterErrorException("");

        int rotation = 0;
        if (rotate == PRotate.Rotate_0) {
            rotation = 0;
        } else if (rotate == PRotate.Rotate_90) {
            rotation = 90;
        } else if (rotate == PRotate.Rotate_180) {
            rotation = 180;
        } else if (rotate == PRotate.Rotate_270) {
            rotation = 270;
        }
        int result = 0;
        // For QR, lel picks the error level (0 to 3) and width the module size (1 to 6); values
        // outside either range throw.
        if (type == TwoDarCodeType.QR) {
            if (lel < 0 || lel > 3 || width < 1 || width > 6)
                throw new ParameterErrorException("");
            String level = "";
            if (lel == 0) {
                level = "";
            } else if (lel == 1) {
                level = "";
            } else if (lel == 2) {
                level = "";
            } else if (lel == 3) {
                level = "";
            }
            result = printText(LabelPrint.label_put_drawQrcodeTSPL(start_x, start_y, level, width, rotation,
                    content));
        } else if (type == TwoDarCodeType.DMATRIX) {
            // For DMATRIX the same two parameters mean height and width and are bounded by the
            // page height and width.
            if (lel < 0 || lel > paperHeightTSPL || width < 0 || width > paperWidthTSPL)
                throw new ParameterErrorException("");

            result = printText(LabelPrint.label_put_drawDataMatrixTSPL(start_x, start_y, width, lel, content));
        }
        // When type is neither QR nor DMATRIX, nothing is sent and result stays 0, so the call
        // returns without error.
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 打印位图
     *@param start_x  标签起点的x坐标
     *@param start_y  标签起点的y坐标
     *@param mode     图像混合模式，取值范围：0-2
     * @param bmp   设置的bmp实例
     * @throws WriteException
     * @throws PrinterPortNullException
     * @throws ParameterErrorException
     */
    public void drawBitmapTSPL(int start_x, int start_y, int mode, Bitmap bmp)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        // Only the start point and mode 0 to 2 are checked; the bitmap's size is not compared with
        // the page.
        if (start_x < 0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL || start_y < 0
                || start_y > paperHeightTSPL || start_y == paperHeightTSPL || mode < 0 || mode > 2)
            throw new ParameterErrorException("");

        // The header gives the row width in whole bytes: a 100-dot-wide bitmap gives (100 + 7) / 8
        // = 13.
        int result1 = printText(LabelPrint.label_put_drawGraphicTSPL(start_x, start_y,
                (bmp.getWidth() + 7) / 8, bmp.getHeight(), mode));
        if (result1 == -1)
            throw new PrinterPortNullException("");
        if (result1 == -3)
            throw new WriteException("");

        // The raster bytes go through sendBytesData, not printText, so the charset is never
        // applied to image data.
        int result2 = sendBytesData(LabelPrint.bitmap2PrinterBytes(bmp, (bmp.getWidth() + 7) / 8, bmp.getHeight(), 2));
        if (result2 == -1)
            throw new PrinterPortNullException("");
        if (result2 == -3)
            throw new WriteException("");
        // The line ending after the raster closes the bitmap command; each of the three writes is
        // checked on its own, so an error can leave a header sent without its data.
        int result3 = printText("\r\n");
        if (result3 == -1)
            throw new PrinterPortNullException("");
        if (result3 == -3)
            throw new WriteException("");
    }

    /**
     * 设置位图
     *@param area_start_x  左上角的点阵坐标
     *@param area_start_y  左上角的点阵坐标
     *@param area_end_x    右下角的点阵坐标
     *@param area_end_y    右下角的点阵坐标
     *@param xAlign        在 area 中水平对齐方式
     *@param yAlign        在 area 中垂直对齐方式
     *@param mode          图像混合模式，取值范围：0-2
     *@param bmp           设置的bmp实例
     *@throws WriteException
     *@throws PrinterPortNullException
     *@throws ParameterErrorException
     */
    public void drawBitmapTSPL(int area_start_x, int area_start_y, int area_end_x, int area_end_y,
                               PAlign xAlign, PAlign yAlign, int mode, Bitmap bmp) throws WriteException,
            PrinterPortNullException, ParameterErrorException {

        // Checks the area corners and the mode; the image is placed inside the area after these
        // checks.
        if (area_start_x < 0 || area_start_x > paperWidthTSPL || area_start_x == paperWidthTSPL
                || area_start_y < 0 || area_start_y > paperHeightTSPL
                || area_start_y == paperHeightTSPL || area_end_x < 0 || area_end_x == 0
                || area_end_x > paperWidthTSPL || area_end_y < 0 || area_end_y == 0
                || area_end_y > paperHeightTSPL || mode < 0 || mode > 2)
            throw new ParameterErrorException("");

        int start_x = 0;
        int start_y = 0;
        // Scaling to the bitmap's own size yields a copy at the same dimensions; the placement
        // below uses that copy.
        Bitmap tmpbmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);
        int imageHeight = tmpbmp.getHeight();
        int imageWidth = tmpbmp.getWidth();
        // x 坐标x处理
        // 居中
        if (xAlign == PAlign.CENTER) {
            // A 5-dot right shift is added in every horizontal case: an area from 0 to 440 and a
            // 100-wide image give start_x 5 + 170 = 175 when centred.
            start_x = area_start_x + 5 + (area_end_x - area_start_x - imageWidth) / 2;
            XLog.i("", area_start_x + "");
            XLog.i("", area_end_x + "");
            XLog.i("", area_start_y + "");
            XLog.i("", area_end_y + "");
            XLog.i("", imageWidth + "");
            XLog.i("", start_x + "");
        } else if (xAlign == PAlign.END) {
            start_x = area_end_x - imageWidth + 5;
        } else {// 默认居左
            start_x = area_start_x + 5;
        }
        // y 坐标处理

        if (yAlign == PAlign.CENTER) {
            // With CENTER, an area from 0 to 300 and a 100-high image give start_y 100.
            start_y = area_start_y + (area_end_y - area_start_y - imageHeight) / 2;
            XLog.i("", start_y + "yyy");
        } else if (yAlign == PAlign.END) {
            start_y = area_end_y - imageHeight;
        } else {// 默认居上
            start_y = area_start_y;
        }
        // The single-point overload checks the computed corner again, so an image wider than the
        // area with END alignment can produce a negative x and throw.
        drawBitmapTSPL(start_x, start_y, mode, tmpbmp);
    }

    /**
     * 打印标签
     *@param mSets    指定要打印的份数。取值范围：1-65535
     *@param mCopys   指定要打印的张数。不小于0
     * @throws WriteException
     * @throws PrinterPortNullException
     * @throws ParameterErrorException
     */
    public void printTSPL(int mSets, int mCopys) throws WriteException, PrinterPortNullException,
            ParameterErrorException {
        // mSets must be 1 to 65535 and mCopys at least 0.
        if (mSets < 1 || mCopys < 0 || mSets > 65535)
            throw new ParameterErrorException("");
        int result = printText(LabelPrint.label_printTSPL(mSets, mCopys));
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 打印机状态
     *
     * @return 0：打印机空闲；-1、-2：打印机返回的异常状态；-3：其它状态
     * @throws WriteException
     * @throws ReadException
     * @throws PrinterPortNullException
     */
    public int getPrinterStatusTSPL() throws WriteException, ReadException,
            PrinterPortNullException {
        // Status query: stale input is drained, a query is written, and after a short wait a
        // one-byte reply is read and mapped.
        int readLen = -1;
        byte[] clearBytes = new byte[20];
        // Reads up to 20 bytes that may be left over from earlier traffic so that they are not
        // mistaken for this reply; the result is ignored.
        read(clearBytes);
        byte[] temp = new byte[] { };
        int result1 = sendBytesData(temp);
        XLog.i("", "向打印机写入数据的长度：" + result1);
        if (result1 == -1)
            throw new PrinterPortNullException("");
        if (result1 == -3)
            throw new WriteException("");
        // Gives the printer 100 ms to answer before polling.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        byte[] buffer = new byte[16];
        // Tries up to three reads and stops early only when exactly one byte arrives; a longer
        // reply ends the loop with readLen above 1 and its first byte is still used.
        for (int i = 0; i < 3; i++) {
            readLen = read(buffer);
            if (readLen == 1) {
                break;
            }
        }

        // A zero or negative read after all attempts throws ReadException.
        if (readLen <= 0)
            throw new ReadException("");
        byte ret = buffer[0];

        byte[] oneByte = new byte[]{buffer[0]};
        String hex = Utils.bytesToHexString(oneByte, oneByte.length);
        XLog.i("",""+hex);
        XLog.i("", "查询到的byte值---------------------------------------------------------------------------++" + buffer[0]);
        XLog.i("", Utils.bytesToHexString(buffer, buffer.length));
        // The reply byte is signed, so the comparisons use negative values: 0 maps to 0, -63 to
        // -2, -124 to -1, and any other byte to -3.
        if (ret == 0) {
            return 0;
        } else if (ret == -63) {
            return -2;
        } else if (ret == -124) {
            return -1;
        }

        return -3;
    }

    /**
     * 设置编码模式
     * @param charsetName 编码名称
     */
    public void setCharsetNameTSPL(String charsetName) throws ParameterErrorException {
        // Only names that equal one of the listed literals are stored; any other name throws and
        // leaves the current charset in place.
        if (charsetName.equals("") || charsetName.equals("")
                || charsetName.equals("") || charsetName.equals("")) {
            this.charsetName = charsetName;
        } else {
            throw new ParameterErrorException("");
        }
    }

    /**
     * 回退打印或送纸连续打印
     * @param isFeedBack true：回退纸张；false：送纸到下一张
     * @param mDot       回退的点数，取值范围：1-1000
     * @throws PrinterPortNullException
     * @throws WriteException
     * @throws ParameterErrorException
     */
    public void setPaperbackOrPaperFeedTSPL(boolean isFeedBack, int mDot)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        // mDot must be 1 to 1000 even when isFeedBack is false, although FORMFEED does not use it.
        if (mDot > 1000 || mDot < 1)
            throw new ParameterErrorException("");
        if (isFeedBack) {
            int result = printText("BACKFEED " + mDot + "\r\n");
            if (result == -1)
                throw new PrinterPortNullException("");
            if (result == -3)
                throw new WriteException("");
        } else {
            int result = printText("FORMFEED" + "\r\n");
            if (result == -1)
                throw new PrinterPortNullException("");
            if (result == -3)
                throw new WriteException("");
        }
    }

    /**
     * 反相指定区域内容
     * @param start_x 起点x坐标
     * @param start_y 起点y坐标
     * @param width   宽度（单位：点）
     * @param height  高度（单位：点）
     * @throws PrinterPortNullException
     * @throws WriteException
     * @throws ParameterErrorException
     */
    public void reverseAreaTSPL(int start_x, int start_y, int width, int height)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        // The start must lie inside the page, and width and height must be positive and no larger
        // than the page; start plus width is not checked against the edge.
        if (start_x < 0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL
                || start_y < 0 || start_y > paperHeightTSPL || start_y == paperHeightTSPL
                || width < 0 || width == 0 || width > paperWidthTSPL
                || height < 0 || height > paperHeightTSPL || height == 0)
            throw new ParameterErrorException("");
        int result = printText("REVERSE " + start_x + "," + start_y + "," + width + ","
                + height + "\r\n");
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 清除指定区域内容
     * @param start_x 擦除区域左上角的x坐标
     * @param start_y 擦除区域左上角的y坐标
     * @param width   区域的宽度（单位：点）
     * @param height  区域的高度（单位：点）
     * @throws PrinterPortNullException
     * @throws WriteException
     * @throws ParameterErrorException
     */
    public void eraseAreaTSPL(int start_x, int start_y, int width, int height)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        // Same bounds as reverseAreaTSPL.
        if (start_x < 0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL
                || start_y < 0 || start_y > paperHeightTSPL || start_y == paperHeightTSPL
                || width < 0 || width == 0 || width > paperWidthTSPL
                || height < 0 || height > paperHeightTSPL || height == 0)
            throw new ParameterErrorException("");

        int result = printText("ERASE " + start_x + "," + start_y + "," + width + ","
                + height + "\r\n");
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 打印机设置
     * @param command 0：DIRECTION 打印方向(0/1)；1：FEED 进纸(0-1000点)；2：SET REPRINT(0关/1开)；
     *                3：SPEED 打印速度；4：DENSITY 浓度(0-15)；5：SHIFT 偏移值(-203~203)；
     *                7：FORMFEED 走纸到下一张；8：HOME 走纸到首印位；9：SET PRINTKEY(0关/1开)；
     *                10：SET KEY1(0关/1开)；11：SET KEY2(0关/1开)；12：SET TEAR(0关/1开)；
     *                13：SET PEEL(1关/0开)
     * @param value   对应命令的参数
     * @throws PrinterPortNullException
     * @throws WriteException
     * @throws ParameterErrorException
     */
    public void setPrinterTSPL(int command, int value) throws PrinterPortNullException,
            WriteException, ParameterErrorException {
        // Any command from 0 to 13 passes this check, but 6 has no case below, so it sends nothing
        // and returns without error.
        if (command < 0 || command > 13)
            throw new ParameterErrorException("");
        switch (command) {
            case 0:
                if (value != 0 && value != 1)
                    throw new ParameterErrorException("");

                int result = printText("DIRECTION " + value + "\r\n");

                if (result == -1)
                    throw new PrinterPortNullException("");
                if (result == -3)
                    throw new WriteException("");
                break;
            case 1:
                if (value < 0 || value > 1000)
                    throw new ParameterErrorException("");
                int result1 = printText("FEED " + value + "\r\n");
                if (result1 == -1)
                    throw new PrinterPortNullException("");
                if (result1 == -3)
                    throw new WriteException("");
                break;
            case 2:
                if (value != 0 && value != 1)
                    throw new ParameterErrorException("");
                if (value == 0) {
                    int result2 = printText("SET REPRINT OFF" + "\r\n");
                    if (result2 == -1)
                        throw new PrinterPortNullException("");
                    if (result2 == -3)
                        throw new WriteException("");
                } else if (value == 1) {
                    int result2 = printText("SET REPRINT ON" + "\r\n");
                    if (result2 == -1)
                        throw new PrinterPortNullException("");
                    if (result2 == -3)
                        throw new WriteException("");
                }
                break;
            // Speed is checked only for a lower bound of 0; any larger value is sent as given.
            case 3:
                if (value < 0)
                    throw new ParameterErrorException("");
                int result3 = printText("SPEED " + value + "\r\n");
                if (result3 == -1)
                    throw new PrinterPortNullException("");
                if (result3 == -3)
                    throw new WriteException("");
                XLog.i("", value + "");
                break;
            case 4:
                if (value < 0 || value > 15)
                    throw new ParameterErrorException("");
                int result4 = printText("DENSITY " + value + "\r\n");
                if (result4 == -1)
                    throw new PrinterPortNullException("");
                if (result4 == -3)
                    throw new WriteException("");
                XLog.i("", value + "");
                break;
            case 5:
                if (value < -203 || value > 203)
                    throw new ParameterErrorException("");
                int result5 = printText("SHIFT " + value + "\r\n");
                if (result5 == -1)
                    throw new PrinterPortNullException("");
                if (result5 == -3)
                    throw new WriteException("");
                XLog.i("", value + "");
                break;
            // FORMFEED and HOME ignore value.
            case 7:
                int result7 = printText("FORMFEED" + "\r\n");
                if (result7 == -1)
                    throw new PrinterPortNullException("");
                if (result7 == -3)
                    throw new WriteException("");
                break;
            case 8:
                int result8 = printText("HOME" + "\r\n");
                if (result8 == -1)
                    throw new PrinterPortNullException("");
                if (result8 == -3)
                    throw new WriteException("");
                break;
            case 9:
                if (value != 0 && value != 1)
                    throw new ParameterErrorException("");
                if (value == 0) {
                    int result9 = printText("SET PRINTKEY OFF" + "\r\n");
                    if (result9 == -1)
                        throw new PrinterPortNullException("");
                    if (result9 == -3)
                        throw new WriteException("");
                } else if (value == 1) {
                    int result9 = printText("SET PRINTKEY ON" + "\r\n");
                    if (result9 == -1)
                        throw new PrinterPortNullException("");
                    if (result9 == -3)
                        throw new WriteException("");
                }
                break;
            case 10:
                if (value != 0 && value != 1)
                    throw new ParameterErrorException("");
                if (value == 0) {
                    int result10 = printText("SET KEY1 OFF" + "\r\n");
                    if (result10 == -1)
                        throw new PrinterPortNullException("");
                    if (result10 == -3)
                        throw new WriteException("");
                } else if (value == 1) {
                    int result10 = printText("SET KEY1 ON" + "\r\n");
                    if (result10 == -1)
                        throw new PrinterPortNullException("");
                    if (result10 == -3)
                        throw new WriteException("");
                }
                break;
            case 11:
                if (value != 0 && value != 1)
                    throw new ParameterErrorException("");
                if (value == 0) {
                    int result11 = printText("SET KEY2 OFF" + "\r\n");
                    if (result11 == -1)
                        throw new PrinterPortNullException("");
                    if (result11 == -3)
                        throw new WriteException("");
                } else if (value == 1) {
                    int result11 = printText("SET KEY2 ON" + "\r\n");
                    if (result11 == -1)
                        throw new PrinterPortNullException("");
                    if (result11 == -3)
                        throw new WriteException("");
                }
                break;
            case 12:
                if (value != 0 && value != 1)
                    throw new ParameterErrorException("");
                if (value == 0) {
                    int result12 = printText("SET TEAR OFF" + "\r\n");
                    if (result12 == -1)
                        throw new PrinterPortNullException("");
                    if (result12 == -3)
                        throw new WriteException("");
                } else if (value == 1) {
                    int result13 = printText("SET TEAR ON" + "\r\n");
                    if (result13 == -1)
                        throw new PrinterPortNullException("");
                    if (result13 == -3)
                        throw new WriteException("");
                }
                XLog.i("", "PrinterInstance-----------------Tear---------" + value);
                break;
            // The mapping is reversed here: value 1 sends SET PEEL OFF and 0 sends SET PEEL ON, as
            // the method's parameter notes state.
            case 13:
                if (value != 0 && value != 1)
                    throw new ParameterErrorException("");
                if (value == 1) {
                    int result14 = printText("SET PEEL OFF" + "\r\n");
                    if (result14 == -1)
                        throw new PrinterPortNullException("");
                    if (result14 == -3)
                        throw new WriteException("");
                } else if (value == 0) {
                    int result15 = printText("SET PEEL ON" + "\r\n");
                    if (result15 == -1)
                        throw new PrinterPortNullException("");
                    if (result15 == -3)
                        throw new WriteException("");
                }
                XLog.i("", "PrinterInstance-----------------PEEL----------" + value);
                break;
        }
    }

    /**
     * 打开钱箱
     * @param t1 取值范围：0 - 255
     * @param t2 取值范围：0 - 255
     * @throws PrinterPortNullException
     * @throws WriteException
     * @throws ParameterErrorException
     */
    public void openCashBoxTSPL(int t1, int t2) throws PrinterPortNullException,
            WriteException, ParameterErrorException {
        // Both timing values must fit in 0 to 255; drawer 0 is always the one addressed.
        if (t1 < 0 || t1 > 255 || t2 < 0 || t2 > 255)
            throw new ParameterErrorException("");

        int result = printText("CASHDRAWER 0," + t1 + "," + t2 + "\r\n");
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");

    }

    /**
     * 获取打印机型号
     * @return 返回打印机型号字符串
     * @throws ReadException
     * @throws PrinterPortNullException
     * @throws WriteException
     */
    public String getPrinterNameTSPL() throws ReadException, PrinterPortNullException,
            WriteException {
        // Model query: drain old input, write the query, wait 100 ms, then poll up to three times
        // for any bytes.
        String printerName = null;
        int readLen = -1;
        byte[] clearBytes = new byte[20];
        read(clearBytes);
        int result1 = printText("");
        if (result1 == -1)
            throw new PrinterPortNullException("");
        if (result1 == -3)
            throw new WriteException("");
        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        byte[] buffer = new byte[16];
        for (int i = 0; i < 3; i++) {
            readLen = read(buffer);
            if (readLen > 0) {
                break;
            }
        }

        // Only -1 (no port) throws; an empty read still goes on to build a string from the buffer.
        if (readLen == -1)
            throw new ReadException("");
        try {
            // The whole 16-byte buffer is converted regardless of readLen, so unused zero bytes
            // remain as NUL characters at the end of the returned name.
            byte[] data = new String(buffer).getBytes("utf-8");
            printerName = new String(data, "ascii");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            XLog.i("", "返回的打印机的型号的字符串----------------------------------：" + printerName);
        }
        return printerName;
    }

    /**
     * 设置GAP(标签距离)
     * @param value GAP的宽度，取值范围：0-25
     * @param offset 垂直偏移，取值范围：0-纸高/8
     * @throws PrinterPortNullException
     * @throws WriteException
     * @throws ParameterErrorException
     */
    public void setGAPTSPL(int value, int offset) throws PrinterPortNullException,
            WriteException, ParameterErrorException {
        // offset is limited to the page height over 8: with the default 1500 dots the largest
        // allowed offset is 187.
        if (value < 0 || value > 25 || offset < 0 || offset > paperHeightTSPL / 8)
            throw new ParameterErrorException("");

        int result = printText("GAP " + value + "" + offset + "");
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
        XLog.i("", "" + value + "" + offset);
    }

    /**
     * 选择代码页
     * @param value 437、850、852、860、863、865、1250、1252、1253、1254
     * @throws PrinterPortNullException
     * @throws WriteException
     * @throws ParameterErrorException
     */
    public void selectCodePageTSPL(int value) throws PrinterPortNullException, WriteException,
            ParameterErrorException {
        // Negative values throw; a non-negative code page outside the listed set is quietly
        // replaced by 437.
        if (value < 0)
            throw new ParameterErrorException("");

        switch (value) {
            case 437:
            case 850:
            case 852:
            case 860:
            case 863:
            case 865:
            case 1250:
            case 1252:
            case 1253:
            case 1254:
                break;
            default:
                value = 437;
                break;

        }
        int result = printText("CODEPAGE " + value + "\r\n");
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 选择使用国家制定的字符集
     * @param value 1、2、3、33、34、39、42、44、45、46、47、49、61，其它值按1处理
     * @throws PrinterPortNullException
     * @throws WriteException
     * @throws ParameterErrorException
     */
    public void selectCountryTSPL(int value) throws PrinterPortNullException, WriteException,
            ParameterErrorException {
        if (value < 0)
            throw new ParameterErrorException("");
        // Any non-negative value outside the list falls back to country code 001; listed values
        // are padded to three digits, so 1 becomes 001.
        String countryCode = "001";
        switch (value) {
            case 1:
                countryCode = "001";
                break;
            case 2:
                countryCode = "002";
                break;
            case 3:
                countryCode = "003";
                break;
            case 33:
                countryCode = "033";
                break;
            case 34:
                countryCode = "034";
                break;
            case 39:
                countryCode = "039";
                break;
            case 42:
                countryCode = "042";
                break;
            case 44:
                countryCode = "044";
                break;
            case 45:
                countryCode = "045";
                break;
            case 46:
                countryCode = "046";
                break;
            case 47:
                countryCode = "047";
                break;
            case 49:
                countryCode = "049";
                break;
            case 61:
                countryCode = "061";
                break;
            default:
                countryCode = "001";
                break;

        }

        int result = printText("COUNTRY " + countryCode + "\r\n");
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 发出声音
     * @param level 声音等级，取值范围：1-9
     * @param interval 声音间隔，取值范围：1-4095
     * @throws PrinterPortNullException
     * @throws WriteException
     * @throws ParameterErrorException
     */
    public void beepTSPL(int level, int interval) throws PrinterPortNullException, WriteException,
            ParameterErrorException {
        // level must be 1 to 9 and interval 1 to 4095.
        if (level < 1 || level > 9 || interval < 1 || interval > 4095)
            throw new ParameterErrorException("");
        int result = printText("SOUND " + level + "," + interval + "");
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 从Raw文件中读取图片并下载到打印机
     *@param isMove2Flash 是否保存到flash
     *@throws PrinterPortNullException       端口没打开
     *@throws WriteException                 写入异常
     *@throws ParameterErrorException        下载的文件名为空
     */
    @SuppressLint("NewApi")
    public void downloadBitmap2PrinterTSPL(boolean isMove2Flash, InputStream in, String fileName,Context mContext)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        // A null fileName throws NullPointerException here instead of ParameterErrorException.
        if (fileName.equals(""))
            throw new ParameterErrorException("");

        // the stream is read once: its bytes give both the length and the data
        byte[] data = LabelPrint.readFromRaw(mContext, in);
        // The header announces the file name and the exact byte count of data, so the data must
        // follow it immediately as the next write.
        int result1 = printText("DOWNLOAD" + " \"" + fileName + "\"," + data.length + ",");
        if (result1 == -1) throw new PrinterPortNullException("");
        if (result1 == -3) throw new WriteException("");

        int result2 = sendBytesData(data);
        if (result2 == -1) throw new PrinterPortNullException("");
        if (result2 == -3) throw new WriteException("");

        int result3;
        // The closing command depends on isMove2Flash; each of the three writes is checked on its
        // own.
        if (isMove2Flash) {
            result3 = printText("");
        } else {
            result3 = printText("\r\n");
        }
        if (result3 == -1) throw new PrinterPortNullException("");
        if (result3 == -3) throw new WriteException("");
    }

    /**
     *把编辑的bmp保存到打印机后设置起始位置打印
     *@param fileName  图片名称
     *@param start_x   x坐标
     *@param start_y   y坐标
     *@throws PrinterPortNullException
     *@throws WriteException
     *@throws ParameterErrorException
     */
    public void putBitmapTSPL(String fileName, int start_x, int start_y)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        // The start must lie inside the page and the file name must not be empty.
        if (start_x < 0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL || start_y < 0
                || start_y > paperHeightTSPL || start_y == paperHeightTSPL || fileName.equals(""))
            throw new ParameterErrorException("");

        // The extension .BMP is added here, so the name is passed without it: "logo" is printed
        // from "logo.BMP".
        int result = printText("PUTBMP " + start_x + "," + start_y + "," + "\"" + fileName + ".BMP"
                + "\"\r\n");
        XLog
                .e("", "--------------------------------PUTBMP " + start_x + "," + start_y + ","
                        + "\"" + fileName + ".BMP" + "\"\r\n");
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 将字符串内容发送到打印机
     * @param str 字符串内容
     * @throws PrinterPortNullException
     * @throws WriteException
     * @throws ParameterErrorException
     */
    public void sendStrToPrinterTSPL(String str) throws PrinterPortNullException, WriteException,
            ParameterErrorException {
        // Sends the caller's raw command string unchanged except for charset encoding; no line
        // ending is added.
        if (str == null || str.equals(""))
            throw new ParameterErrorException("");

        int result = printText(str);
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 打印自检页
     * @throws WriteException
     * @throws PrinterPortNullException
     */
    public void printSelfTestTSPL() throws WriteException, PrinterPortNullException {
        // Sends SELFTEST followed by a line ending; this method takes no arguments to check.
        int result = printText("SELFTEST" + "\r\n");
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }

    /**
     * 偏移设定
     * @param left 左偏移，取值范围：0到纸宽/8（不含）
     * @param top  上偏移，取值范围：0到纸高/8（不含）
     * @throws WriteException
     * @throws PrinterPortNullException
     * @throws ParameterErrorException
     */
    public void setLabelReferenceTSPL(int left, int top) throws WriteException,
            PrinterPortNullException, ParameterErrorException {
        // Offsets are given in units of 8 dots and must stay below the page size over 8: with
        // width 440, left must be under 55, and left 5 is sent as REFERENCE 40.
        if (left < 0 || left > paperWidthTSPL/8 || left == paperWidthTSPL/8
                || top < 0 || top > paperHeightTSPL/8 || top == paperHeightTSPL/8)
            throw new ParameterErrorException("");

        int result = printText("REFERENCE " + left*8 + "," + top*8 + "\r\n");
        if (result == -1)
            throw new PrinterPortNullException("");
        if (result == -3)
            throw new WriteException("");
    }
    /*************************************************TSPL指令***************************************************************/

    public void initPrinter() {
        // Sends the reset command bytes and discards the result.
        byte[] command = new byte[] {};
        sendBytesData(command);
    }

    public void setLeftMargin(int margin) {
        // The margin is split into low and high bytes: 300 gives nL 44 and nH 1, since 1 * 256 +
        // 44 = 300.
        byte nL = (byte) (margin % 256);
        byte nH = (byte) (margin / 256);
        byte[] command = new byte[] {0x1D, 'L', nL, nH};
        sendBytesData(command);
    }

    public void setFont(int characterType, int width, int height, int bold, int underline) {

        byte fontSize = 0;
        byte fontMode = 0;

        // Values other than 0 or 1 for bold, underline and characterType are treated as 0 rather
        // than rejected.
        bold = (bold == 0 || bold == 1) ? bold : 0;
        underline = (underline == 0 || underline == 1) ? underline : 0;
        characterType = (characterType == 0 || characterType == 1) ? characterType : 0;

        // set the font mode
        fontMode = (byte) (fontMode | (bold << 3));
        // Underline sets bit 7, bold bit 3 and characterType bit 0: all three set gives 0x89.
        fontMode = (byte) (fontMode | (underline << 7));
        fontMode = (byte) (fontMode | (characterType << 0));

        // The mode byte is sent as its own command before the size command; the two are separate
        // writes.
        sendBytesData(new byte[] {0x1B, 0x21, fontMode});

        // Width goes into the high nibble; values outside 0 to 7 become 0.
        fontSize = (byte) (fontSize | ((width < 0 || width > 7 ? 0 : width) << 4));

        boolean isError = height > 7 || height < 0;
        // Height fills the low nibble under the same 0 to 7 rule: width 1 and height 1 give 0x11.
        fontSize = (byte) (fontSize | (isError ? 0 : height));

        sendBytesData(new byte[] {0x1d, 0x21, fontSize});
    }

    /**
     * 打印机设置
     * @param command 命令编号：0、1、4、11、13
     * @param value   命令参数
     */
    public void setPrinter(int command, int value) {
        // Commands 0, 1, 4, 11 and 13 fill the two prefix bytes; any other command leaves them 0
        // and the three bytes are still sent.
        byte[] commandBytes = new byte[3];
        switch (command) {
            case 0:// ESC J
                commandBytes[0] = 0x1b;
                commandBytes[1] = 0x4a;
                break;
            case 1:// ESC d
                commandBytes[0] = 0x1b;
                commandBytes[1] = 0x64;
                break;
            case 4:// ESC V
                commandBytes[0] = 0x1b;
                commandBytes[1] = 0x56;
                break;
            case 11:// ESC SP
                commandBytes[0] = 0x1b;
                commandBytes[1] = 0x20;
                break;
            case 13:// ESC a 对齐方式
                commandBytes[0] = 0x1b;
                commandBytes[1] = 0x61;
                // An alignment outside 0 to 2 is replaced by 0.
                if (value > 2 || value < 0)
                    value = 0;// 默认左对齐
                break;
            default:

                break;
        }
        // value is cast to a byte, so only its low 8 bits reach the printer: 300 goes out as 44.
        commandBytes[2] = (byte) value;
        sendBytesData(commandBytes);
    }

    public String getCharsetName() {
        return charsetName;
    }

    /**
     * Unlike setCharsetNameTSPL, any name is accepted here; an unsupported name makes printText
     * fall back to the platform default.
     */
    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     * Each flag sends its own drawer command, so both true gives two separate writes.
     */
    public void openCashbox(boolean cashbox1, boolean cashbox2) {
        if (cashbox1) {
            byte[] drawCommand = {};
            sendBytesData(drawCommand);
        }
        if (cashbox2) {
            byte[] drawCommand = {};
            sendBytesData(drawCommand);
        }
    }

    /**
     * Cutter Command
     * @param cutterType 切纸模式
     * @param n 进纸量，cutterType为0x30或0x31时按0处理
     */
    public void cutPaper(int cutterType, int n) {
        byte[] cutCommand = new byte[4];
        // For cut types 0x30 and 0x31 the feed amount is forced to 0, so n takes effect only with
        // the other cut types.
        n = cutterType == 0x30 || cutterType == 0x31 ? 0x00 : n;
        cutCommand[0] = 0x1D;
        cutCommand[1] = 0x56;
        cutCommand[2] = (byte) cutterType;
        cutCommand[3] = (byte) n;
        sendBytesData(cutCommand);
    }

    /**
     * Plays buzzer
     * @param time play time
     */
    public void ringBuzzer(int time) {
        // time is cast to a byte: 300 becomes 44.
        byte[] buzzerCommand = new byte[] {0x1d, 0x69, (byte) time};
        sendBytesData(buzzerCommand);
    }

    /**
     * 查找黑标位置
     */
    public void blackLableFind() {
        // Sends the black-mark search command and discards the result.
        byte[] drawCommand = {};
        sendBytesData(drawCommand);

    }

    /**
     * check paper-out status
     * @return true paper is out.
     */

    public boolean isPaperOut() {
        boolean isOut = false;
        // Each call runs a full getCurrentStatus query, so checking both paper states costs two
        // query rounds.
        if (getCurrentStatus() == -2) {
            isOut = true;
        }
        return isOut;
    }

    /**
     * check nearly-paperout status
     * @return true printer will be out.
     */
    public boolean isPaperWillOut() {
        boolean isOut = false;
        // True only when the status is exactly -3; paper fully out reports -2 and makes this
        // false.
        if (getCurrentStatus() == -3) {
            isOut = true;
        }
        return isOut;
    }

    /**
     * @return current printer status. 0 正常，-1 错误，-2 缺纸，-3 纸将尽，-4 开盖
     */
    public int getCurrentStatus() {
        // Starts at -1, which is returned unchanged when no reply is read or the port reports
        // 65535.
        int currentStatus = -1;
        int readLen = -1;
        byte[] buffer = null;
        byte ret = -1;
        // Sends the status query five times, 50 ms apart, before reading anything.
        for (int i = 0; i < 5; i++) {
            sendBytesData(new byte[] {});
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Polls up to ten times. A reply of several bytes ends the loop, keeping the last nonzero
        // byte; a single zero byte means keep waiting; an empty read sleeps 100 ms first.
        for (int i = 0; i < 10; i++) {
            buffer = new byte[16];
            readLen = read(buffer);
            XLog.i(TAG, "readLen:" + readLen);
            // With a reply such as 0, 18, 0, the last nonzero byte (18) becomes ret.
            if (readLen > 1 && readLen < 65535) {
                for (int k = 0; k < readLen; k++) {
                    XLog.i("status1", k + ":" + buffer[k]);
                    if (buffer[k] != 0) {
                        ret = buffer[k];
                    }
                }
                break;
            } else if (readLen == 1) {
                // A single nonzero byte is taken as the status and ends polling.
                ret = buffer[0];
                if (ret == 0) {
                    XLog.i("status1", "");
                    continue;
                } else {
                    XLog.i("status1", ret + "");
                    ret = buffer[0];
                    break;
                }

            } else if (readLen == 65535) {
                // 65535 from the port ends the query at once with -1.
                XLog.i("", "-------------------------------------readLen==65535");
                return currentStatus;
            } else {
                // An empty or negative read waits 100 ms before the next attempt, so ten misses
                // take about a second.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
        }

        // readLen is the last read's result, so ten empty reads land here and the method returns
        // -1.
        if (readLen <= 0) {
            // not supported, or the read failed
            XLog.e("", "----------------------------------------readLen==0");
        } else {
            // The paper-out bits are tested first, so a byte with both masks set, such as 0x6C,
            // reports -2, not -3.
            XLog.e(TAG, ret + "");
            // paper out
            if ((ret & 0x60) == 0x60) {
                currentStatus = -2;
            } else if ((ret & 0x0C) == 0x0C) {
                // will-be paper out
                currentStatus = -3;
            } else {
                // 再次查询，检查是否开盖
                for (int i = 0; i < 5; i++) {
                    // If neither paper condition is set, a second round of five sends and up to
                    // ten reads looks for the cover bit.
                    sendBytesData(new byte[] {});
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                for (int i = 0; i < 10; i++) {
                    buffer = new byte[16];
                    readLen = read(buffer);
                    XLog.i(TAG, "readLen:" + readLen);
                    if (readLen > 1 && readLen < 65535) {
                        for (int k = 0; k < readLen; k++) {
                            XLog.i("status1", k + ":" + buffer[k]);
                            if (buffer[k] != 0) {
                                ret = buffer[k];
                            }
                        }
                        break;
                    } else if (readLen == 1) {
                        ret = buffer[0];
                        if (ret == 0) {
                            XLog.i("status1", "");
                            continue;
                        } else {
                            XLog.i("status1", ret + "");
                            ret = buffer[0];
                            break;
                        }

                    } else if (readLen == 65535) {
                        XLog.e("", "测试开盖时----------------------------------------readLen==65535");
                        return currentStatus;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }

                // A second round with no reply gives -1 even though the first round succeeded.
                if (readLen <= 0) {
                    XLog.e("", "测试开盖时----------------------------------------readLen==0");
                    return currentStatus;
                }
                // The last method result is -4 when bit 0x04 of the second reply is set, otherwise
                // 0: a second reply of 0x04 gives -4, and 0x10 gives 0.
                XLog.e(TAG, ret + "");
                // open
                return (ret & 0x04) == 0x04 ? -4 : 0;
            }
        }

        return currentStatus;
    }

    /**
     * 查询打印是否完成
     * @param msg     打印机异常描述
     * @param timeout 检查打印机超时(单位毫秒)
     * @return 0 打印完成 -1 打印机错误 -2 打印机未打完成,打印进行中 -3 打印机未完成，打印机缺纸 -4 打印机未完成，打印机开盖
     * -5 打印机未完成，系统返回错误 -6 写入失败且打印机状态错误 -7 返回数据不匹配
     */
    public int getPrintingStatus(StringBuffer msg, int timeout) {
        // Asks the printer to echo a marker after it finishes printing, then polls for that echo
        // until the timeout. The matching explanation is appended to msg and a status code
        // returned.
        try {
            boolean isUsb = myPrinterPort instanceof USBPort;
            if (isUsb) {
                // USB gets one extra second of timeout.
                timeout = timeout + 1000;
            }

            int timeDiff = 500;

            String statusStr = "";

            int ret = 0;

            byte[] tempReadBytes = new byte[16];//定义须要读取的字组长度

            // Drains leftover input first, so an old reply is not read as this one's echo.
            int readLen = read(tempReadBytes);//读空之前缓冲区残留的数据，避免影响本次查询结果

            if (readLen != 0) {
                XLog.e("", "read() old data this.tempReadBytes!=null!");
            }
            XLog.i("", "");
            // cmd[4] is never assigned and stays 0; the last four bytes are the marker that the
            // printer is expected to echo back.
            byte cmd[] = new byte[11];
            // The same command is written up to three times until one write succeeds.
            for (int i = 0; i < 3; i++) {
                cmd[0] = 0x1D;
                cmd[1] = 0x28;
                cmd[2] = 0x48;
                cmd[3] = 0x06;
                cmd[5] = 0x30;
                cmd[6] = 0x30;
                cmd[7] = 0x31;
                cmd[8] = 0x32;
                cmd[9] = 0x33;
                cmd[10] = 0x34;

                ret = sendBytesData(cmd);
                if (ret > 0) {
                    XLog.i("", "write ok!");
                    break;
                }
            }
            // If all three writes fail, the printer status decides the code: -1 status gives -6,
            // any other status gives -1.
            if (ret < 0) {
                ret = getCurrentStatus();
                XLog.e("", "write failed! getPrinterStatus is:" + ret);
                if (ret != -1) {
                    statusStr = "";
                    msg.append(statusStr);
                    return -1;
                } else {
                    statusStr = "";
                    msg.append(statusStr);
                    return -6;
                }
            }
            Thread.sleep(100);//休眠100ms，准备读
            byte pReadBytes[] = new byte[16];//定义须要读取的字组长度

            // Number of 500 ms polls left after the 100 ms wait and a 200 ms reserve: a timeout of
            // 3000 gives 5, and 4000 (USB) gives 7.
            int count = (timeout - 100 - 200) / timeDiff;
            XLog.e("", "read count=" + count + "");
            int readLen0 = 0;
            // Stops at the first nonzero read, including negative error codes; otherwise sleeps
            // 500 ms and counts down.
            while (count > 0) {
                readLen0 = read(pReadBytes);
                if (readLen0 != 0) {
                    XLog.d("", "read1  is not null!");
                    break;
                } else {
                    XLog.d("", "sleep(" + timeDiff + ")...");
                    Thread.sleep(timeDiff);
                    XLog.d("", "" + (timeout / timeDiff - count) + "");
                    count--;
                }
            }

            XLog.i(TAG, "readLen0:" + readLen0);

            // On timeout, the current status picks the code: 0 or -3 mean still printing (-2), -2
            // means out of paper (-3), -4 means cover open (-4), -1 gives -5. Any other status
            // falls through to the checks below.
            if (readLen0 <= 0) {
            	XLog.d("","timeout and read pReadBytes is null!");
            	ret = getCurrentStatus();
            	XLog.e("", "read failed! and getPrinterStatus is:" + ret);
            	if(ret == 0 || ret == -3){
            		statusStr = "未打印完成，正在打印中！";
            		msg.append(statusStr);
            		return -2;
            	}else if(ret == -2){
            		statusStr = "未打印完成，因为缺纸！";
            		msg.append(statusStr);
            		return -3;
            	}else if(ret == -4){
            		statusStr = "打印未完成，纸舱盖开盖！";
            		msg.append(statusStr);
            		return -4;
            	}else if(ret == -1){
            		statusStr = "";
            		msg.append(statusStr);
            		return -5;
            	}
            }
            // A reply shorter than 7 bytes is counted as finished (0), since the rest may still be
            // on its way.
            if(readLen0 < 7){//此时可能数据没返回完整长度为7的数据接收不完整 继续用0返回
            	XLog.e("", "pReadBytes.length!=7"
            			+ " pReadBytes.length=" + pReadBytes.length);
            	return 0;
            }else{
            	XLog.i("", "读到7个以上数据是:"+  Utils.bytesToHexString(pReadBytes, readLen0));
            }

            // A full match needs the fixed header bytes, the same four marker bytes sent in
            // cmd[7..10] and a trailing 0; any other reply gives -7.
            if (pReadBytes[0] == 0x37 && pReadBytes[1] == 0x22 && pReadBytes[2] == 0x31
            		&& pReadBytes[3] == 0x32 && pReadBytes[4] == 0x33 && pReadBytes[5] == 0x34
            		&& pReadBytes[6] == 0x00) {
            	XLog.i("", "恭喜。打印已经完成！");
            	statusStr = "当前打印已经完成";
            	msg.append(statusStr);
            	return 0;
            } else {
            	statusStr = "";
            	msg.append(statusStr);
            	return -7;
            }
        } catch (Exception ex) {
            // Any exception, including an interrupt during the sleeps, is logged and the method
            // falls through to return -1.
            ex.printStackTrace();
            XLog.e("",
                    "dev at PrinterInstance.java getPrintingStatus() Exception! ex.getMessage()="
                            + ex.getMessage());
            msg.append("");
        }
        return -1;
    }

}
