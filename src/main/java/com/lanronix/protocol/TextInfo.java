/*
 * Three string fields, label, value and extra, all null until set.
 */
package com.lanronix.protocol;

public class TextInfo {
    public String label = null;
    public String value = null;
    public String extra = null;
}
