/*
 * Marker subclass of Element with no members of its own.
 */
package com.lanronix.client;

public class Spacer extends Element {
}
