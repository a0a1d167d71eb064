package com.lanronix.client;

import java.util.Arrays;

/**
 * Logical Brush for painting a font or area.
 */

public class LogBrush extends Spacer
{
    /** Hatch patterns correspond to WinAPI patterns */
    public static final byte[][] HATCH_PATTERNS = {
        {0, 0, 0, (byte)0xFF, 0, 0, 0, 0}, // HS_HORIZONTAL
        {8, 8, 8, 8, 8, 8, 8, 8}, // HS_VERTICAL
        {(byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01}, // HS_FDIAGONAL
        {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, (byte)0x80}, // HS_BDIAGONAL
        {0x08, 0x08, 0x08, (byte)0xFF, 0x08, 0x08, 0x08, 0x08}, // HS_CROSS
        {(byte)0x81, 0x42, 0x24, 0x18, 0x18, 0x24, 0x42, (byte)0x81}, // HS_DIAGCROSS
    };

    /**
     * Lazily grown cache indexed by stock index. It is not synchronized.
     */
    static LogBrush[] stockBrushes = null;
    
    private int style;
    // COLORREF in form 0x00BBGGRR or RGB(0xRR, 0xGG, 0xBB)
    private int color;
    // hatch specifies stroke pattern, see HATCH_PATTERNS
    private int hatch;
    // pattern is a row-major order image
    private PixelCanvas pattern;

    LogBrush()
    {
    }
    
    /**
     * Creates solid brush object with style 0.
     * 
     * @param color Brush color in BGR format, i.e. {@code 0x00BBGGRR}
     *         or {@code RGB(0xRR, 0xGG, 0xBB)}
     */
    public static LogBrush create(int color)
    {
        return create(0, color, 0);
    }
    
    /**
     * Creates a logical brush object with the specified fill style
     * and hatch pattern.
     * @param style Brush style, 0 to 9
     * @param color Brush color to set
     * @param hatch Hatch pattern index, 0 to 5.
     *         In this implementation, raster pattern must be specified
     *         by using {@code create(int, int, PixelCanvas)}.
     * @return Brush object to use.
     * @throws IllegalArgumentException if style or hatch is out of range
     */
    public static LogBrush create(int style, int color, int hatch)
    {
        // Accepts only styles 0 to 9 and hatch indexes 0 to 5; the hatch index selects a row of
        // HATCH_PATTERNS.
        if (style < 0 || style > 9) {
            throw new IllegalArgumentException("lbStyle out of range");
        }
        if (hatch < 0 || hatch > 5) {
            throw new IllegalArgumentException("lbHatch out of range");
        }

        LogBrush obj = new LogBrush();
        obj.style = style;
        obj.color = color;
        obj.hatch = hatch;
        return obj;
    }

    /**
     * Creates a logical brush object with the specified fill style
     * and pattern.
     * @param style Brush style, 0 to 9
     * @param color Brush color in BGR format, i.e. {@code 0x00BBGGRR}
     *         or {@code RGB(0xRR, 0xGG, 0xBB)}.
     * @param pattern Image data of the pattern.
     * @return Brush object to use.
     * @throws IllegalArgumentException if style is out of range
     */
    public static LogBrush create(int style, int color, PixelCanvas pattern)
    {
        // The hatch stays 0 here; the pattern canvas is used for filling instead.
        if (style < 0 || style > 9) {
            throw new IllegalArgumentException("lbStyle out of range");
        }
        LogBrush obj = new LogBrush();
        obj.style = style;
        obj.color = color;
        obj.pattern = pattern;
        return obj;
    }

    /**
     * Retrieves a stock brush.
     * @param index Index of the stock brush.
     * @return The stock brush, or null when the index is invalid.
     */
    public static LogBrush stock(int index)
    {
        // Returns null when the controller rejects the index. Otherwise it returns the same
        // StockBrush instance for that index on every call.
        LogBrush obj = null;
        if (ViewportController.getInstance().isValidIndex(index)) {
            if (stockBrushes == null) {
                stockBrushes = new LogBrush[index + 1];
                Arrays.fill(stockBrushes, null);
            }
            else if (stockBrushes.length <= index) {
                // extend the stockBrushes array by
                // copying the old one into the new array
                // and filling remaining elements with nulls
                LogBrush[] newBrushes = new LogBrush[index + 1];
                System.arraycopy(stockBrushes, 0, newBrushes, 0, stockBrushes.length);
                Arrays.fill(newBrushes, stockBrushes.length, index + 1, null);
                stockBrushes = newBrushes;
            }
            if (stockBrushes[index] == null) {
                stockBrushes[index] = new StockBrush(index);
            }
            obj = stockBrushes[index];
        }
        return obj;
    }
    
    public int getStyle()
    {
        return style;
    }
    
    /**
     * @return The brush color in form 0x00BBGGRR.
     */
    public int getColor()
    {
        return color;
    }
    
    public int getHatch()
    {
        return hatch;
    }
    
    public PixelCanvas getPattern()
    {
        return pattern;
    }
}
