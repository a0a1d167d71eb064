/*
 * Empty base type that LabelList and Spacer both extend; it adds no state.
 */
package com.lanronix.client;

public class Element {
}
