/*
 * Holds an application list together with the index of the selected entry.
 */
package com.lanronix;

import com.lanronix.apps.ResourceEntry;

class AppListState {
	public ResourceEntry[] apps;
	public int selectedIndex;
}
