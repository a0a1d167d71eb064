/*
 * Empty package-private class with no members or behaviour.
 */
package com.lanronix.client;

class Marker {
}
