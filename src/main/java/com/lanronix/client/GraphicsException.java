/*
 * Checked exception with an optional message and no fields of its own.
 */
package com.lanronix.client;

public class GraphicsException extends Exception
{
    public GraphicsException()
    {
    }

    public GraphicsException(String message)
    {
        super(message);
    }
}
