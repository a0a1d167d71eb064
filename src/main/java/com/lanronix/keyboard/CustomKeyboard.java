/*
 * Extends the platform Keyboard so one layout XML can be relabelled, recoded and given icons at
 * runtime from two further XML resources, with labels that follow Shift, Caps Lock and AltGr. The
 * constructor lets the superclass build the keys for a mode read from the mode resource, then
 * walks the layout XML again to map each key's codes reference to its position in getKeys(). Those
 * positions are the shared handle for everything else: mapKeyCodes snapshots the labels of
 * character keys, readConfig rewrites primary key codes and the layout id, and parseLabels sets
 * icons and fills the per-modifier label maps. applyLabels later picks one label per key from
 * those maps, so the index map must be built first and the snapshot taken before parseLabels runs.
 */
package com.lanronix.keyboard;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.util.Log;

import com.lanronix.guiclient.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomKeyboard extends Keyboard {
	/**
	 * Set only by readConfig from an integer named keyboard_layout_id; it stays 0 when the mode
	 * resource is absent or has no such entry.
	 */
	private int layoutId = 0;

	/**
	 * Maps the value parsed from a key's android:codes attribute to the key's index in getKeys().
	 * For a resource reference that value is the resource id, not the integer it holds, so lookups
	 * use R.integer ids. Keys with a zero or unparseable codes value get no entry, and a later key
	 * with the same value replaces an earlier one.
	 */
	private Map keyIndexByCode = new HashMap();
	/**
	 * Key index to base label. An entry, even one with a null label, marks the key as
	 * modifier-dependent, and parseLabels then routes that key's labels into these maps instead of
	 * writing key.label.
	 */
	private Map defaultLabels = new HashMap();
	/**
	 * Label used when Caps Lock is on without AltGr, filled from label entries flagged capsLock
	 * only.
	 */
	private Map capsLabels = new HashMap();
	/**
	 * Label used when AltGr is on, filled from entries flagged altGr only; it is also the fallback
	 * when Caps Lock and AltGr are both on.
	 */
	private Map altGrLabels = new HashMap();
	/**
	 * Label used when Caps Lock and AltGr are both on, filled from entries flagged with both.
	 */
	private Map capsAltGrLabels = new HashMap();

	/**
	 * A modeId or xmlLabelsResId of 0 skips that resource. The mode resource can be read up to
	 * three times, each through a fresh parser from getXml, because each reader walks a whole
	 * document from its start.
	 */
	public CustomKeyboard(Context context, int xmlLayoutResId, int modeId, int xmlLabelsResId) {
		// The mode must be known before super() runs, since the superclass builds keys only from
		// rows whose keyboardMode matches it or that have none.
		super(context, xmlLayoutResId, (modeId == 0) ? R.id.keyboard_mode_default : 
			readKeyboardMode(context.getResources().getXml(modeId)));
		
		// Computed again because nothing can be kept in a local before the super() call. It must
		// equal the value passed there, or parseKeys would count keys from different rows than the
		// superclass built.
		int activeKeyboardMode = (modeId != 0) ? readKeyboardMode(context.getResources().getXml(modeId)) : R.id.keyboard_mode_default;
		// Must run first: mapKeyCodes, readConfig and parseLabels all find their keys through the
		// index map this fills.
		parseKeys(context, context.getResources().getXml(xmlLayoutResId), activeKeyboardMode);
		// Runs before parseLabels so defaultLabels holds the layout's own labels; parseLabels then
		// overwrites or adds to them.
		mapKeyCodes();

		// Applies code and layout-id entries once the index map exists; keyboard_mode entries in
		// the same file are skipped there.
		if ( modeId > 0 )
			readConfig(context.getResources().getXml(modeId));
		
		// Last step, so icons and labels land on keys whose codes readConfig may already have
		// changed; the index map still refers to the layout's original codes references.
		if ( xmlLabelsResId > 0 )
			parseLabels(context, context.getResources().getXml(xmlLabelsResId));
	}

	/**
	 * Returns the R.id of the mode given by the first integer element named keyboard_mode whose
	 * text parses. Example: text 0x66 parses as hex 102 and gives keyboard_mode_102, while text 7
	 * returns the default mode at once without reading further.
	 */
	private static int readKeyboardMode(XmlResourceParser xmlResourceParser) {
		int activeKeyboardMode = R.id.keyboard_mode_default;

		try {
			// Name of the integer element currently open; any other start tag clears it, so text
			// is read only directly inside a matching integer element.
			String lastTagName = null;

			while (true) {
				int eventType = xmlResourceParser.next();

				if (eventType == XmlPullParser.END_DOCUMENT)  break;

				if (eventType == XmlPullParser.START_TAG) {
					String tagName = xmlResourceParser.getName();
					// Only integer elements are tracked; their name attribute decides whether the
					// following text is the mode.
					if ("integer".equals(tagName)) {
						lastTagName = xmlResourceParser.getAttributeValue(null, "name");
					} else {
						lastTagName = null;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if ("keyboard_mode".equals(lastTagName)) {
						try {
							String txt = xmlResourceParser.getText();
							// Accepts decimal or a 0x/0X hex prefix; text that fails to parse is
							// ignored and the scan goes on to later elements.
							int intValue = (txt.startsWith("0x") || txt.startsWith("0X")) ? 
								Integer.parseInt(txt.substring(2), 16) :
								Integer.parseInt(txt);
							switch( intValue ) {
							case 102:
								return R.id.keyboard_mode_102;
							case 103:
								return R.id.keyboard_mode_103;
							default:
								return activeKeyboardMode;
							}
						} catch (NumberFormatException e1) {
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String tagName = xmlResourceParser.getName();
					if ("integer".equals(tagName)) {
						lastTagName = null;
					}
				}
			}
		} catch (Exception e) {
			// An I/O or XML error stops the scan, and the default mode is then returned below.
			Log.e("CustomKeyboard", "Parse error:" + e);
			e.printStackTrace();
		}
		
		return activeKeyboardMode;
	}

	/**
	 * Reads an attribute as an int. Compiled XML reports a resource reference as @ followed by the
	 * decimal id, so the @ is stripped and the id itself is returned, not the resource's value. A
	 * missing or empty attribute, or any text that is not a plain int, such as the comma list
	 * 97,98, gives defaultValue.
	 */
	private static int getIntAttribute(XmlResourceParser xmlResourceParser, 
			String namespace, String attrName, int defaultValue) {
		
		String attr = xmlResourceParser.getAttributeValue(namespace, attrName);

		if ((attr == null) || (attr.length() == 0)) return defaultValue;

		int value = defaultValue;
		
		try {
			if (attr.charAt(0) == '@')
				value = Integer.parseInt(attr.substring(1));
			else
				value = Integer.parseInt(attr);
		} catch (NumberFormatException e1) {
		}

		return value;
	}
	
	/**
	 * Returns null unless the attribute holds a positive resource id that Resources can load; load
	 * failures are logged and also give null.
	 */
	private static Drawable loadDrawableAttribute(Context ctx, XmlResourceParser xmlResourceParser, 
			String namespace, String attrName) {

		Drawable d = null;

		int drawableId = getIntAttribute(xmlResourceParser, namespace, attrName, 0);
		
		if ( drawableId > 0 ) {
			try {
				d = ctx.getResources().getDrawable(drawableId);
			} catch(Exception e) {
				Log.e("CustomKeyboard", "Parse error:" + e);
				e.printStackTrace();
			}
		}
		
		return d;
	}


	/**
	 * Expands backslash escapes in label text: \t, \b, \n, \r, \f and \a become control
	 * characters, and any other escaped character is kept without its backslash, so \\ gives one
	 * backslash. Example: x\n\ becomes x, a newline, then one trailing backslash, because a
	 * backslash at the very end is kept as is.
	 */
	private static String unescape(String s) {
		if (s == null) return s;
		
		int len = s.length();
		if (len <= 0) return s;

		int firstBackslash = s.indexOf('\\');
		// With no backslash, or only one in the last position, there is nothing to expand and the
		// same string is returned.
		if (firstBackslash < 0 || firstBackslash >= len - 1)
			return s;

		// Text before the first backslash is copied unchanged, and the loop starts at that
		// backslash.
		StringBuffer s1 = new StringBuffer(s.substring(0, firstBackslash));
		int pos = firstBackslash;
		
		while ( pos < len ) {
			char ch = s.charAt(pos++);
			if ( ch == '\\' ) {
				// A backslash at the end has nothing after it to escape, so it is kept literally.
				if ( pos >= len) {
					s1.append('\\');
					break;
				}

				ch = s.charAt(pos++);
				switch( ch ) {
				case 't':
					ch = '\t'; break;
				case 'b':
					ch = '\b'; break;
				case 'n':
					ch = '\n'; break;
				case 'r':
					ch = '\r'; break;
				case 'f':
					ch = '\f'; break;
				case 'a':
					ch = '\007'; break;
				// Unknown escapes fall through with ch holding the escaped character itself.
				default:
					break;
				}
			}
			s1.append(ch);
		}
		
		return s1.toString();
	}
	
	/**
	 * Snapshots the current label of the key whose codes referenced this resource id, marking that
	 * key as modifier-dependent; ids that no key referenced are ignored.
	 */
	private void cacheKeyLabel(int id) {
		Integer keyIndex = (Integer)keyIndexByCode.get(id);
		if ( keyIndex != null ) {
			Key key = (Key)getKeys().get(keyIndex.intValue());
			// The layout label is stored even when null, because parseLabels checks only whether
			// the key is present, not its value.
			defaultLabels.put(keyIndex, key.label);
		}
	}
	
	/**
	 * Reads string elements whose name attribute selects a key, with optional capsLock and altGr
	 * flags and android:keyIcon and android:iconPreview drawables. Each entry is applied when its
	 * end tag is reached, using the state gathered since its start tag.
	 */
	private void parseLabels(Context ctx, XmlResourceParser xmlResourceParser) {
		try {
			String lastKeyName = null;
			boolean capsMode = false;
			boolean altGrMode = false;
			Drawable keyIcon = null;
			Drawable iconPreview = null;
			String label = null;
			
			while (true) {
				int eventType = xmlResourceParser.next();

				if (eventType == XmlPullParser.END_DOCUMENT)  break;

				if (eventType == XmlPullParser.START_TAG) {
					String tagName = xmlResourceParser.getName();
					// Each string start tag sets every per-entry attribute again from its own
					// attributes, so missing ones fall back to false or null.
					if ("string".equals(tagName)) {
						lastKeyName = xmlResourceParser.getAttributeValue(null, "name");
						String caps = xmlResourceParser.getAttributeValue(null, "capsLock");
						// Only true or yes, in any case, set the flag; any other value, or a
						// missing attribute, leaves it false.
						capsMode = "true".equalsIgnoreCase(caps) || 
							"yes".equalsIgnoreCase(caps);

						String altGr = xmlResourceParser.getAttributeValue(null, "altGr");
						altGrMode = "true".equalsIgnoreCase(altGr) || 
							"yes".equalsIgnoreCase(altGr);

						// The icon attributes must carry the android namespace to be found.
						keyIcon = loadDrawableAttribute(ctx, xmlResourceParser, 
								"http://schemas.android.com/apk/res/android", "keyIcon");

						iconPreview = loadDrawableAttribute(ctx, xmlResourceParser, 
								"http://schemas.android.com/apk/res/android", "iconPreview");

						// A Drawable starts with empty bounds, so without this the icon would be
						// drawn at zero size.
						if ( keyIcon != null ) {
							keyIcon.setBounds(0, 0, keyIcon.getIntrinsicWidth(), keyIcon.getIntrinsicHeight());
						}
						if (iconPreview != null) {
							iconPreview.setBounds(0, 0, iconPreview.getIntrinsicWidth(), iconPreview.getIntrinsicHeight());
						}

					} else {
						// A nested element inside a string clears the name, so that entry then
						// matches no key at its end tag.
						lastKeyName = null;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Only the last text chunk of the element is kept. An element with no text
					// leaves label null, and null is what gets stored or assigned.
					if (lastKeyName != null && lastKeyName.length() > 0) {
						label = unescape(xmlResourceParser.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String tagName = xmlResourceParser.getName();
					if ("string".equals(tagName)) {
						// Maps the label name to the R.integer id that keys reference in their
						// codes attribute; an unlisted name leaves code at -1.
						int code = -1;
						if ("keylabel_at_esc".equals(lastKeyName)) code = R.integer.keycode_at_esc;
						else if ("keylabel_at_f1".equals(lastKeyName)) code = R.integer.keycode_at_f1;
						else if ("keylabel_at_f2".equals(lastKeyName)) code = R.integer.keycode_at_f2;
						else if ("keylabel_at_f3".equals(lastKeyName)) code = R.integer.keycode_at_f3;
						else if ("keylabel_at_f4".equals(lastKeyName)) code = R.integer.keycode_at_f4;
						else if ("keylabel_at_f5".equals(lastKeyName)) code = R.integer.keycode_at_f5;
						else if ("keylabel_at_f6".equals(lastKeyName)) code = R.integer.keycode_at_f6;
						else if ("keylabel_at_f7".equals(lastKeyName)) code = R.integer.keycode_at_f7;
						else if ("keylabel_at_f8".equals(lastKeyName)) code = R.integer.keycode_at_f8;
						else if ("keylabel_at_f9".equals(lastKeyName)) code = R.integer.keycode_at_f9;
						else if ("keylabel_at_f10".equals(lastKeyName)) code = R.integer.keycode_at_f10;
						else if ("keylabel_at_f11".equals(lastKeyName)) code = R.integer.keycode_at_f11;
						else if ("keylabel_at_f12".equals(lastKeyName)) code = R.integer.keycode_at_f12;
						else if ("keylabel_at_grave".equals(lastKeyName)) code = R.integer.keycode_at_grave;
						else if ("keylabel_at_1".equals(lastKeyName)) code = R.integer.keycode_at_1;
						else if ("keylabel_at_2".equals(lastKeyName)) code = R.integer.keycode_at_2;
						else if ("keylabel_at_3".equals(lastKeyName)) code = R.integer.keycode_at_3;
						else if ("keylabel_at_4".equals(lastKeyName)) code = R.integer.keycode_at_4;
						else if ("keylabel_at_5".equals(lastKeyName)) code = R.integer.keycode_at_5;
						else if ("keylabel_at_6".equals(lastKeyName)) code = R.integer.keycode_at_6;
						else if ("keylabel_at_7".equals(lastKeyName)) code = R.integer.keycode_at_7;
						else if ("keylabel_at_8".equals(lastKeyName)) code = R.integer.keycode_at_8;
						else if ("keylabel_at_9".equals(lastKeyName)) code = R.integer.keycode_at_9;
						else if ("keylabel_at_0".equals(lastKeyName)) code = R.integer.keycode_at_0;
						else if ("keylabel_at_minus".equals(lastKeyName)) code = R.integer.keycode_at_minus;
						else if ("keylabel_at_equals".equals(lastKeyName)) code = R.integer.keycode_at_equals;
						else if ("keylabel_at_backspace".equals(lastKeyName)) code = R.integer.keycode_at_backspace;
						else if ("keylabel_at_tab".equals(lastKeyName)) code = R.integer.keycode_at_tab;
						else if ("keylabel_at_q".equals(lastKeyName)) code = R.integer.keycode_at_q;
						else if ("keylabel_at_w".equals(lastKeyName)) code = R.integer.keycode_at_w;
						else if ("keylabel_at_e".equals(lastKeyName)) code = R.integer.keycode_at_e;
						else if ("keylabel_at_r".equals(lastKeyName)) code = R.integer.keycode_at_r;
						else if ("keylabel_at_t".equals(lastKeyName)) code = R.integer.keycode_at_t;
						else if ("keylabel_at_y".equals(lastKeyName)) code = R.integer.keycode_at_y;
						else if ("keylabel_at_u".equals(lastKeyName)) code = R.integer.keycode_at_u;
						else if ("keylabel_at_i".equals(lastKeyName)) code = R.integer.keycode_at_i;
						else if ("keylabel_at_o".equals(lastKeyName)) code = R.integer.keycode_at_o;
						else if ("keylabel_at_p".equals(lastKeyName)) code = R.integer.keycode_at_p;
						else if ("keylabel_at_left_bracket".equals(lastKeyName)) code = R.integer.keycode_at_left_bracket;
						else if ("keylabel_at_right_bracket".equals(lastKeyName)) code = R.integer.keycode_at_right_bracket;
						else if ("keylabel_at_backslash".equals(lastKeyName)) code = R.integer.keycode_at_backslash;
						else if ("keylabel_at_capslock".equals(lastKeyName)) code = R.integer.keycode_at_capslock;
						else if ("keylabel_at_a".equals(lastKeyName)) code = R.integer.keycode_at_a;
						else if ("keylabel_at_s".equals(lastKeyName)) code = R.integer.keycode_at_s;
						else if ("keylabel_at_d".equals(lastKeyName)) code = R.integer.keycode_at_d;
						else if ("keylabel_at_f".equals(lastKeyName)) code = R.integer.keycode_at_f;
						else if ("keylabel_at_g".equals(lastKeyName)) code = R.integer.keycode_at_g;
						else if ("keylabel_at_h".equals(lastKeyName)) code = R.integer.keycode_at_h;
						else if ("keylabel_at_j".equals(lastKeyName)) code = R.integer.keycode_at_j;
						else if ("keylabel_at_k".equals(lastKeyName)) code = R.integer.keycode_at_k;
						else if ("keylabel_at_l".equals(lastKeyName)) code = R.integer.keycode_at_l;
						else if ("keylabel_at_semicolon".equals(lastKeyName)) code = R.integer.keycode_at_semicolon;
						else if ("keylabel_at_apostrophe".equals(lastKeyName)) code = R.integer.keycode_at_apostrophe;
						else if ("keylabel_at_enter".equals(lastKeyName)) code = R.integer.keycode_at_enter;
						else if ("keylabel_at_left_shift".equals(lastKeyName)) code = R.integer.keycode_at_left_shift;
						else if ("keylabel_at_oem_102".equals(lastKeyName)) code = R.integer.keycode_at_oem_102;
						else if ("keylabel_at_z".equals(lastKeyName)) code = R.integer.keycode_at_z;
						else if ("keylabel_at_x".equals(lastKeyName)) code = R.integer.keycode_at_x;
						else if ("keylabel_at_c".equals(lastKeyName)) code = R.integer.keycode_at_c;
						else if ("keylabel_at_v".equals(lastKeyName)) code = R.integer.keycode_at_v;
						else if ("keylabel_at_b".equals(lastKeyName)) code = R.integer.keycode_at_b;
						else if ("keylabel_at_n".equals(lastKeyName)) code = R.integer.keycode_at_n;
						else if ("keylabel_at_m".equals(lastKeyName)) code = R.integer.keycode_at_m;
						else if ("keylabel_at_comma".equals(lastKeyName)) code = R.integer.keycode_at_comma;
						else if ("keylabel_at_period".equals(lastKeyName)) code = R.integer.keycode_at_period;
						else if ("keylabel_at_slash".equals(lastKeyName)) code = R.integer.keycode_at_slash;
						else if ("keylabel_at_right_shift".equals(lastKeyName)) code = R.integer.keycode_at_right_shift;
						else if ("keylabel_at_left_ctrl".equals(lastKeyName)) code = R.integer.keycode_at_left_ctrl;
						else if ("keylabel_at_left_alt".equals(lastKeyName)) code = R.integer.keycode_at_left_alt;
						else if ("keylabel_at_space".equals(lastKeyName)) code = R.integer.keycode_at_space;
						else if ("keylabel_at_right_alt".equals(lastKeyName)) code = R.integer.keycode_at_right_alt;
						else if ("keylabel_at_menu".equals(lastKeyName)) code = R.integer.keycode_at_menu;
						else if ("keylabel_at_right_ctrl".equals(lastKeyName)) code = R.integer.keycode_at_right_ctrl;
						else if ("keylabel_at_up".equals(lastKeyName)) code = R.integer.keycode_at_up;
						else if ("keylabel_at_down".equals(lastKeyName)) code = R.integer.keycode_at_down;
						else if ("keylabel_at_left".equals(lastKeyName)) code = R.integer.keycode_at_left;
						else if ("keylabel_at_right".equals(lastKeyName)) code = R.integer.keycode_at_right;
						else if ("keylabel_at_insert".equals(lastKeyName)) code = R.integer.keycode_at_insert;
						else if ("keylabel_at_move_home".equals(lastKeyName)) code = R.integer.keycode_at_move_home;
						else if ("keylabel_at_page_up".equals(lastKeyName)) code = R.integer.keycode_at_page_up;
						else if ("keylabel_at_delete".equals(lastKeyName)) code = R.integer.keycode_at_delete;
						else if ("keylabel_at_move_end".equals(lastKeyName)) code = R.integer.keycode_at_move_end;
						else if ("keylabel_at_page_down".equals(lastKeyName)) code = R.integer.keycode_at_page_down;
						else if ("keylabel_at_abnt_c1".equals(lastKeyName)) code = R.integer.keycode_at_abnt_c1;
						else if ("keylabel_switch_to_alpha".equals(lastKeyName)) code = R.integer.keycode_switch_to_alpha;
						else if ("keylabel_switch_to_numeric".equals(lastKeyName)) code = R.integer.keycode_switch_to_numeric;
						else if ("keylabel_switch_to_func".equals(lastKeyName)) code = R.integer.keycode_switch_to_func;
						
						// The key is found through the codes reference recorded by parseKeys, so
						// entries for keys not present in the active mode find no index and are
						// dropped.
						Integer keyIndex = (Integer)keyIndexByCode.get(code);
						if ( keyIndex != null && keyIndex >= 0 ) {
							Key key = (Key)getKeys().get(keyIndex.intValue());
							if ( key != null ) {
								// Icons apply whatever the capsLock and altGr flags say, and
								// replace any icon set by an earlier entry for the same key.
								if ( keyIcon != null )
									key.icon = keyIcon;
								if ( iconPreview != null )
									key.iconPreview = iconPreview;
							}

							// Modifier-dependent keys keep the label in a map for applyLabels to
							// pick, and key.label is not touched until applyLabels runs. An
							// unflagged entry replaces the snapshot taken by mapKeyCodes.
							if ( defaultLabels.containsKey(keyIndex) ) {
								if ( altGrMode && capsMode ) {
									capsAltGrLabels.put(keyIndex, label);
								} else if (capsMode) {
									capsLabels.put(keyIndex, label);
								} else if ( altGrMode ) {
									altGrLabels.put(keyIndex, label);
								} else {
									defaultLabels.put(keyIndex, label);
								}
							} else if ( key != null && key.icon == null ) {
								// Other keys get the label directly, but only when they have no
								// icon, including one set just above by this same entry. Flags are
								// ignored for them, so a later entry for the same key overwrites
								// an earlier one.
								key.label = label;
							}
						}
						// Resets per-entry state so one element's icons and label never carry into
						// the next; altGrMode needs no reset because every string start tag sets
						// it again.
						lastKeyName = null;
						capsMode = false;
						keyIcon = null;
						iconPreview = null;
						label = null;
					}
				}
			}
		} catch (Exception e) {
			// A parse or resource error stops reading the rest of the file; entries already
			// applied stay in place.
			Log.e("CustomKeyboard", "Parse error:" + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts Key elements in document order to reproduce the indices of getKeys(), recording the
	 * index for each nonzero codes value.
	 */
	private void parseKeys(Context ctx, XmlResourceParser xmlResourceParser, int activeKeyboardMode) {
		try {
			int keyIndex = 0;
			// rows of another keyboard mode are skipped, so indices follow getKeys()
			boolean inGroup = false;

			while (true) {
				int eventType = xmlResourceParser.next();

				if (eventType == XmlPullParser.END_DOCUMENT)  break;

				if (eventType == XmlPullParser.START_TAG) {
					String tagName = xmlResourceParser.getName();

					if ("Key".equals(tagName)) {
						if ( !inGroup ) {
						
						// A key with codes 0 or unparseable codes still takes an index below,
						// which keeps later keys aligned with getKeys().
						int codes = getIntAttribute(xmlResourceParser,
								"http://schemas.android.com/apk/res/android", "codes", 0);
						
						if ( codes != 0 )
							keyIndexByCode.put(codes, keyIndex);
						
						if ( codes != 0 )
							ctx.getResources().getInteger(codes);

						keyIndex++;
						
						}
					} else if ("Row".equals(tagName)) {
						// A row's keyboardMode is a reference, so this yields the R.id value that
						// is compared with activeKeyboardMode. Mode 0 means the row belongs to
						// every mode and is never skipped.
						int groupKbMode = getIntAttribute(xmlResourceParser,
								"http://schemas.android.com/apk/res/android", "keyboardMode", 0);
						inGroup = groupKbMode != 0 && groupKbMode != activeKeyboardMode;
					}
				} else if (eventType == XmlPullParser.END_TAG) 
				{
					// Leaving a row ends any skipping, so the next row is judged on its own
					// attribute.
					if ("Row".equals(xmlResourceParser.getName()) ) 
					{
						inGroup = false;
					}
				}
			}
		} catch (Exception e) {
			// An error here leaves the index map partly filled; keys after the failure point get
			// no entry and cannot be relabelled or recoded.
			Log.e("CustomKeyboard", "Parse error:" + e);
			e.printStackTrace();
		}
	}
	
	public int getLayoutId() {
		return layoutId;
	}

	/**
	 * Chooses a label for one key from the modifier maps and writes it to key.label. Shift never
	 * selects a map; it only picks one half of a two-character label. Lookups fall back toward
	 * defaultLabels, so a missing variant shows the base label, and keys with no entry in any map
	 * keep their current label.
	 */
	private void applyLabel(Key key, int keyIndex, boolean shiftDown, boolean capsLockDown, boolean altGrDown) {
		
		String keyLabel = null;
		
		// With AltGr on, Caps Lock adds only the capsAltGr lookup; capsLabels is never consulted
		// here.
		if ( altGrDown ) {
			if ( capsLockDown) {
				keyLabel = (String)capsAltGrLabels.get(keyIndex);
			}
			if (keyLabel == null)
				keyLabel = (String)altGrLabels.get(keyIndex);
			
			if (keyLabel == null)
				keyLabel = (String)defaultLabels.get(keyIndex);
			
		} else {
			if (capsLockDown) {
				keyLabel = (String)capsLabels.get(keyIndex);
				if (keyLabel == null)
					keyLabel = (String)defaultLabels.get(keyIndex);
			} else {
				keyLabel = (String)defaultLabels.get(keyIndex);
			}
		}

		if (keyLabel != null) {
			// a two-character label holds the unshifted and the shifted character
			if ( keyLabel.length() != 2 ) {
				// Labels of any other length are shown whole, whatever the Shift state.
				key.label = keyLabel;
			} else {
				// Letter pairs such as qQ follow Shift XOR Caps Lock: Caps Lock alone shows Q, and
				// Shift plus Caps Lock shows q. Any other pair, such as 1!, follows Shift only, so
				// Caps Lock alone still shows 1.
				if (Character.toUpperCase(keyLabel.charAt(0)) == keyLabel.charAt(1)) {
					key.label = (shiftDown ^ capsLockDown) ? keyLabel.substring(1) : keyLabel.substring(0, 1);
				} else {
					key.label = shiftDown ? keyLabel.substring(1) : keyLabel.substring(0, 1);
				}
			}
		}
	}

	/**
	 * Marks the listed character keys as modifier-dependent by snapshotting their layout labels.
	 * Keys not listed, such as function, modifier and navigation keys, get any label from
	 * parseLabels written straight to key.label.
	 */
	private void mapKeyCodes() {
		cacheKeyLabel(R.integer.keycode_at_grave); 
		cacheKeyLabel(R.integer.keycode_at_1); 
		cacheKeyLabel(R.integer.keycode_at_2); 
		cacheKeyLabel(R.integer.keycode_at_3); 
		cacheKeyLabel(R.integer.keycode_at_4); 
		cacheKeyLabel(R.integer.keycode_at_5); 
		cacheKeyLabel(R.integer.keycode_at_6); 
		cacheKeyLabel(R.integer.keycode_at_7); 
		cacheKeyLabel(R.integer.keycode_at_8); 
		cacheKeyLabel(R.integer.keycode_at_9); 
		cacheKeyLabel(R.integer.keycode_at_0); 
		cacheKeyLabel(R.integer.keycode_at_minus); 
		cacheKeyLabel(R.integer.keycode_at_equals); 
		cacheKeyLabel(R.integer.keycode_at_q); 
		cacheKeyLabel(R.integer.keycode_at_w); 
		cacheKeyLabel(R.integer.keycode_at_e); 
		cacheKeyLabel(R.integer.keycode_at_r); 
		cacheKeyLabel(R.integer.keycode_at_t); 
		cacheKeyLabel(R.integer.keycode_at_y); 
		cacheKeyLabel(R.integer.keycode_at_u); 
		cacheKeyLabel(R.integer.keycode_at_i); 
		cacheKeyLabel(R.integer.keycode_at_o); 
		cacheKeyLabel(R.integer.keycode_at_p); 
		cacheKeyLabel(R.integer.keycode_at_left_bracket); 
		cacheKeyLabel(R.integer.keycode_at_right_bracket); 
		cacheKeyLabel(R.integer.keycode_at_backslash); 
		cacheKeyLabel(R.integer.keycode_at_a); 
		cacheKeyLabel(R.integer.keycode_at_s); 
		cacheKeyLabel(R.integer.keycode_at_d); 
		cacheKeyLabel(R.integer.keycode_at_f); 
		cacheKeyLabel(R.integer.keycode_at_g); 
		cacheKeyLabel(R.integer.keycode_at_h); 
		cacheKeyLabel(R.integer.keycode_at_j); 
		cacheKeyLabel(R.integer.keycode_at_k); 
		cacheKeyLabel(R.integer.keycode_at_l); 
		cacheKeyLabel(R.integer.keycode_at_semicolon); 
		cacheKeyLabel(R.integer.keycode_at_apostrophe); 
		cacheKeyLabel(R.integer.keycode_at_z); 
		cacheKeyLabel(R.integer.keycode_at_x); 
		cacheKeyLabel(R.integer.keycode_at_c); 
		cacheKeyLabel(R.integer.keycode_at_v); 
		cacheKeyLabel(R.integer.keycode_at_b); 
		cacheKeyLabel(R.integer.keycode_at_n); 
		cacheKeyLabel(R.integer.keycode_at_m); 
		cacheKeyLabel(R.integer.keycode_at_comma); 
		cacheKeyLabel(R.integer.keycode_at_period); 
		cacheKeyLabel(R.integer.keycode_at_slash); 
		cacheKeyLabel(R.integer.keycode_at_oem_102); 
		cacheKeyLabel(R.integer.keycode_at_abnt_c1); 
	}
	
	/**
	 * Walks the keys in getKeys() order. Position i is the same index parseKeys recorded, and that
	 * is what ties each Key to its map entries; labels change in place on the Key objects.
	 */
	public void applyLabels(boolean shiftDown, boolean capsLockDown, boolean altGrDown) {
		List keys = getKeys(); 
		for ( int i = 0, size = keys.size(); i < size; i++ ) {
			applyLabel((Key)keys.get(i), i, shiftDown, capsLockDown, altGrDown);
		}
	}

	/**
	 * Reads integer elements from the mode resource. keyboard_layout_id sets layoutId, and each
	 * keycode_ name sets the first code of the key whose codes attribute referenced the R.integer
	 * of the same name. Example: an entry keycode_at_q with text 0x10 makes that key send 16.
	 */
	private void readConfig(XmlResourceParser xmlResourceParser) {

		try {
			String lastKeyName = null;
			
			while (true) {
				int eventType = xmlResourceParser.next();

				if (eventType == XmlPullParser.END_DOCUMENT)  break;

				if (eventType == XmlPullParser.START_TAG) {
					String tagName = xmlResourceParser.getName();
					if ("integer".equals(tagName)) {
						lastKeyName = xmlResourceParser.getAttributeValue(null, "name");
					} else {
						lastKeyName = null;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// keyboard_mode has already been handled by readKeyboardMode, and empty or
					// missing names carry nothing to apply.
					if (lastKeyName != null && lastKeyName.length() > 0 && 
							!"keyboard_mode".equals(lastKeyName)) {
						
						String txt = xmlResourceParser.getText();
						// Unlike in readKeyboardMode, a parse failure here is not caught locally,
						// so non-numeric text ends the whole read through the outer catch and
						// later entries are not applied.
						int intValue = (txt.startsWith("0x") || txt.startsWith("0X")) ? 
								Integer.parseInt(txt.substring(2), 16) :
									Integer.parseInt(txt);

						if ("keyboard_layout_id".equals(lastKeyName)) {
							layoutId = intValue;
							// continue moves on to the next parser event, skipping the key lookup
							// below for this entry.
							continue;
						}
						
						// Stays -1 only briefly, because unknown names reach the final else and
						// are skipped.
						int anchor = -1;
						
						if ("keycode_at_esc".equals(lastKeyName)) anchor = R.integer.keycode_at_esc;
						else if ("keycode_at_f1".equals(lastKeyName)) anchor = R.integer.keycode_at_f1;
						else if ("keycode_at_f2".equals(lastKeyName)) anchor = R.integer.keycode_at_f2;
						else if ("keycode_at_f3".equals(lastKeyName)) anchor = R.integer.keycode_at_f3;
						else if ("keycode_at_f4".equals(lastKeyName)) anchor = R.integer.keycode_at_f4;
						else if ("keycode_at_f5".equals(lastKeyName)) anchor = R.integer.keycode_at_f5;
						else if ("keycode_at_f6".equals(lastKeyName)) anchor = R.integer.keycode_at_f6;
						else if ("keycode_at_f7".equals(lastKeyName)) anchor = R.integer.keycode_at_f7;
						else if ("keycode_at_f8".equals(lastKeyName)) anchor = R.integer.keycode_at_f8;
						else if ("keycode_at_f9".equals(lastKeyName)) anchor = R.integer.keycode_at_f9;
						else if ("keycode_at_f10".equals(lastKeyName)) anchor = R.integer.keycode_at_f10;
						else if ("keycode_at_f11".equals(lastKeyName)) anchor = R.integer.keycode_at_f11;
						else if ("keycode_at_f12".equals(lastKeyName)) anchor = R.integer.keycode_at_f12;
						else if ("keycode_at_grave".equals(lastKeyName)) anchor = R.integer.keycode_at_grave;
						else if ("keycode_at_1".equals(lastKeyName)) anchor = R.integer.keycode_at_1;
						else if ("keycode_at_2".equals(lastKeyName)) anchor = R.integer.keycode_at_2;
						else if ("keycode_at_3".equals(lastKeyName)) anchor = R.integer.keycode_at_3;
						else if ("keycode_at_4".equals(lastKeyName)) anchor = R.integer.keycode_at_4;
						else if ("keycode_at_5".equals(lastKeyName)) anchor = R.integer.keycode_at_5;
						else if ("keycode_at_6".equals(lastKeyName)) anchor = R.integer.keycode_at_6;
						else if ("keycode_at_7".equals(lastKeyName)) anchor = R.integer.keycode_at_7;
						else if ("keycode_at_8".equals(lastKeyName)) anchor = R.integer.keycode_at_8;
						else if ("keycode_at_9".equals(lastKeyName)) anchor = R.integer.keycode_at_9;
						else if ("keycode_at_0".equals(lastKeyName)) anchor = R.integer.keycode_at_0;
						else if ("keycode_at_minus".equals(lastKeyName)) anchor = R.integer.keycode_at_minus;
						else if ("keycode_at_equals".equals(lastKeyName)) anchor = R.integer.keycode_at_equals;
						else if ("keycode_at_backspace".equals(lastKeyName)) anchor = R.integer.keycode_at_backspace;
						else if ("keycode_at_tab".equals(lastKeyName)) anchor = R.integer.keycode_at_tab;
						else if ("keycode_at_q".equals(lastKeyName)) anchor = R.integer.keycode_at_q;
						else if ("keycode_at_w".equals(lastKeyName)) anchor = R.integer.keycode_at_w;
						else if ("keycode_at_e".equals(lastKeyName)) anchor = R.integer.keycode_at_e;
						else if ("keycode_at_r".equals(lastKeyName)) anchor = R.integer.keycode_at_r;
						else if ("keycode_at_t".equals(lastKeyName)) anchor = R.integer.keycode_at_t;
						else if ("keycode_at_y".equals(lastKeyName)) anchor = R.integer.keycode_at_y;
						else if ("keycode_at_u".equals(lastKeyName)) anchor = R.integer.keycode_at_u;
						else if ("keycode_at_i".equals(lastKeyName)) anchor = R.integer.keycode_at_i;
						else if ("keycode_at_o".equals(lastKeyName)) anchor = R.integer.keycode_at_o;
						else if ("keycode_at_p".equals(lastKeyName)) anchor = R.integer.keycode_at_p;
						else if ("keycode_at_left_bracket".equals(lastKeyName)) anchor = R.integer.keycode_at_left_bracket;
						else if ("keycode_at_right_bracket".equals(lastKeyName)) anchor = R.integer.keycode_at_right_bracket;
						else if ("keycode_at_backslash".equals(lastKeyName)) anchor = R.integer.keycode_at_backslash;
						else if ("keycode_at_capslock".equals(lastKeyName)) anchor = R.integer.keycode_at_capslock;
						else if ("keycode_at_a".equals(lastKeyName)) anchor = R.integer.keycode_at_a;
						else if ("keycode_at_s".equals(lastKeyName)) anchor = R.integer.keycode_at_s;
						else if ("keycode_at_d".equals(lastKeyName)) anchor = R.integer.keycode_at_d;
						else if ("keycode_at_f".equals(lastKeyName)) anchor = R.integer.keycode_at_f;
						else if ("keycode_at_g".equals(lastKeyName)) anchor = R.integer.keycode_at_g;
						else if ("keycode_at_h".equals(lastKeyName)) anchor = R.integer.keycode_at_h;
						else if ("keycode_at_j".equals(lastKeyName)) anchor = R.integer.keycode_at_j;
						else if ("keycode_at_k".equals(lastKeyName)) anchor = R.integer.keycode_at_k;
						else if ("keycode_at_l".equals(lastKeyName)) anchor = R.integer.keycode_at_l;
						else if ("keycode_at_semicolon".equals(lastKeyName)) anchor = R.integer.keycode_at_semicolon;
						else if ("keycode_at_apostrophe".equals(lastKeyName)) anchor = R.integer.keycode_at_apostrophe;
						else if ("keycode_at_enter".equals(lastKeyName)) anchor = R.integer.keycode_at_enter;
						else if ("keycode_at_left_shift".equals(lastKeyName)) anchor = R.integer.keycode_at_left_shift;
						else if ("keycode_at_oem_102".equals(lastKeyName)) anchor = R.integer.keycode_at_oem_102;
						else if ("keycode_at_z".equals(lastKeyName)) anchor = R.integer.keycode_at_z;
						else if ("keycode_at_x".equals(lastKeyName)) anchor = R.integer.keycode_at_x;
						else if ("keycode_at_c".equals(lastKeyName)) anchor = R.integer.keycode_at_c;
						else if ("keycode_at_v".equals(lastKeyName)) anchor = R.integer.keycode_at_v;
						else if ("keycode_at_b".equals(lastKeyName)) anchor = R.integer.keycode_at_b;
						else if ("keycode_at_n".equals(lastKeyName)) anchor = R.integer.keycode_at_n;
						else if ("keycode_at_m".equals(lastKeyName)) anchor = R.integer.keycode_at_m;
						else if ("keycode_at_comma".equals(lastKeyName)) anchor = R.integer.keycode_at_comma;
						else if ("keycode_at_period".equals(lastKeyName)) anchor = R.integer.keycode_at_period;
						else if ("keycode_at_slash".equals(lastKeyName)) anchor = R.integer.keycode_at_slash;
						else if ("keycode_at_right_shift".equals(lastKeyName)) anchor = R.integer.keycode_at_right_shift;
						else if ("keycode_at_left_ctrl".equals(lastKeyName)) anchor = R.integer.keycode_at_left_ctrl;
						else if ("keycode_at_left_alt".equals(lastKeyName)) anchor = R.integer.keycode_at_left_alt;
						else if ("keycode_at_space".equals(lastKeyName)) anchor = R.integer.keycode_at_space;
						else if ("keycode_at_right_alt".equals(lastKeyName)) anchor = R.integer.keycode_at_right_alt;
						else if ("keycode_at_menu".equals(lastKeyName)) anchor = R.integer.keycode_at_menu;
						else if ("keycode_at_right_ctrl".equals(lastKeyName)) anchor = R.integer.keycode_at_right_ctrl;
						else if ("keycode_at_up".equals(lastKeyName)) anchor = R.integer.keycode_at_up;
						else if ("keycode_at_down".equals(lastKeyName)) anchor = R.integer.keycode_at_down;
						else if ("keycode_at_left".equals(lastKeyName)) anchor = R.integer.keycode_at_left;
						else if ("keycode_at_right".equals(lastKeyName)) anchor = R.integer.keycode_at_right;
						else if ("keycode_at_insert".equals(lastKeyName)) anchor = R.integer.keycode_at_insert;
						else if ("keycode_at_move_home".equals(lastKeyName)) anchor = R.integer.keycode_at_move_home;
						else if ("keycode_at_page_up".equals(lastKeyName)) anchor = R.integer.keycode_at_page_up;
						else if ("keycode_at_delete".equals(lastKeyName)) anchor = R.integer.keycode_at_delete;
						else if ("keycode_at_move_end".equals(lastKeyName)) anchor = R.integer.keycode_at_move_end;
						else if ("keycode_at_page_down".equals(lastKeyName)) anchor = R.integer.keycode_at_page_down;
						else if ("keycode_at_abnt_c1".equals(lastKeyName)) anchor = R.integer.keycode_at_abnt_c1;
						else if ("keycode_switch_to_alpha".equals(lastKeyName)) anchor = R.integer.keycode_switch_to_alpha;
						else if ("keycode_switch_to_numeric".equals(lastKeyName)) anchor = R.integer.keycode_switch_to_numeric;
						else if ("keycode_switch_to_func".equals(lastKeyName)) anchor = R.integer.keycode_switch_to_func;
						else continue;
						
						// keyIndexByCode still holds the layout's original reference, so repeated
						// entries for one name keep targeting the same key even after its code
						// changes.
						Integer keyIndex = (Integer)keyIndexByCode.get(anchor);
						if ( keyIndex != null && keyIndex >= 0 ) {
							List keys = getKeys();
							if ( keyIndex < keys.size() ) {
								Key key = (Key)keys.get(keyIndex.intValue());
								if ( key != null ) {
									// Only the primary code changes; labels and icons are left to
									// parseLabels.
									key.codes[0] = intValue;
								}
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) { 
					String tagName = xmlResourceParser.getName();
					// Closing the integer element clears the name so text outside it is not read
					// as a value.
					if ("integer".equals(tagName)) {
						lastKeyName = null;
					}
				}
			}
		} catch (Exception e) {
			Log.e("CustomKeyboard", "Parse error:" + e);
			e.printStackTrace();
		}
	}
}
