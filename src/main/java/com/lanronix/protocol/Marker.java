/*
 * An empty package-private class with no fields or methods.
 */
package com.lanronix.protocol;

class Marker
{
}
