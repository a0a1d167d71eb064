/*
 * Comparator used by KeyboardLayoutDialog2's sort that orders KeyboardLayout items by label with
 * the given Collator, so the order follows the UI language.
 */
package com.lanronix;

import java.text.Collator;

class LayoutNameComparator implements java.util.Comparator
{
    final KeyboardLayoutDialog2 owner;
    final Collator collator;
    LayoutNameComparator(KeyboardLayoutDialog2 owner, Collator collator)
    {
        this.owner = owner;
        this.collator = collator;
    }
    public int compareLayouts(KeyboardLayout lay1, KeyboardLayout lay2){return collator.compare(lay1.label, lay2.label);}
    @Override
    public int compare(Object o1, Object o2){return compareLayouts((KeyboardLayout)o1, (KeyboardLayout)o2);}
};
