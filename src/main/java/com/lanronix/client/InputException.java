/*
 * Checked exception type that adds no fields or constructors of its own.
 */
package com.lanronix.client;

public class InputException extends Exception {
}
