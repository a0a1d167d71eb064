/*
 * LogBrush that always reports style 0 and fetches its colour from the ViewportController palette
 * on each call, using its construction index.
 */
package com.lanronix.client;

/**
 * Singleton system brush objects.
 */

class StockBrush extends LogBrush
{
    private final int style;
    
    public StockBrush(int style)
    {
        super();
        this.style = style;
    }

    @Override
    public int getStyle()
    {
        return 0;
    }

    @Override
    public int getColor()
    {
        return ViewportController.getInstance().getPaletteColor(style);
    }
}
