/*
 * Feeds an Android list with keyboard layout rows, each a CheckedTextView whose check state comes
 * from a set of ids passed in by the caller. In single-choice mode it appends one extra row after
 * the layouts that shows only a text label with no check mark, so the row count and view types
 * depend on the mode given at construction. Each mutator changes the set or the array and then
 * calls notifyDataSetChanged, so the list rebinds its rows through getView.
 */
package com.lanronix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.lanronix.guiclient.R;

import java.util.Set;

/**
 * Реализация BaseAdapter для одного набора возможных раскладок клавиатур.
 */

class KeyboardLayoutAdapter extends BaseAdapter
{
	/**
	 * Все отображаемые раскладки.
	 */
	private KeyboardLayout[] layouts;

	/**
	 * Генератор отображений для элементов списка
	 */
	private LayoutInflater   inflater;
	/**
	 * Идентификаторы раскладок, для которых требуется отображать выбор.
	 */
	private final Set        checkedIds;

	/**
	 * List choice mode, compared with ListView.CHOICE_MODE_SINGLE and CHOICE_MODE_MULTIPLE; it
	 * decides the extra row, the radio drawable and the locked rows.
	 */
	private final int        mode;

	public KeyboardLayoutAdapter(Context context, KeyboardLayout[] layouts,
									Set checkSet, int mode)
	{
		// The array and the set are both used later without checks, so a null fails here at
		// construction.
		if ( layouts == null || checkSet == null )
		{
			throw new NullPointerException();
		}

		this.layouts = layouts;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.checkedIds = checkSet;
		this.mode = mode;
	}

	public void clearChecked()
	{
		checkedIds.clear();
		this.notifyDataSetChanged();
	}

	public void checkItem(int position)
	{
		checkedIds.add(position);
		this.notifyDataSetChanged();
	}

	/** Заменить исходный массив раскладок. */
	public void setLayouts(KeyboardLayout[] theLayouts)
	{
		this.layouts = theLayouts;
		this.notifyDataSetChanged();
	}

	public void toggleItem(int position)
	{
		// Set.remove returns false when the value was absent, so one call both unchecks a present
		// value and signals that an absent one must be added.
		if ( !checkedIds.remove(position) )
		{
			checkedIds.add(position);
		}

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// For example, 3 layouts in single-choice mode give 4 rows, the last being the label row;
		// any other mode gives exactly 3.
		return layouts.length + ( mode == ListView.CHOICE_MODE_SINGLE ? 1 : 0 );
	}

	@Override
	public Object getItem(int position)
	{
		// Positions past the array return a String, not a KeyboardLayout, so callers must check
		// the view type before casting.
		return ( position < layouts.length ?
				layouts[position] :
				inflater.getContext().getString(
						R.string.label_more_keyboard_layouts) );
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Type 0 is a layout row and type 1 the trailing label row; with two view types declared,
		// the list only hands back a recycled view of the same type.
		return position < layouts.length ? 0 : 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View layoutView = null;
		
		switch ( getItemViewType(position) )
		{
			case 0 :
			{
				if ( convertView == null )
				{
					layoutView = inflater.inflate(R.layout.keyboard_layout_item,
							null);
				}
				else
				{
					layoutView = convertView;
				}
				
				CheckedTextView itemView = (CheckedTextView) layoutView.findViewById(android.R.id.text1);
				if (mode == ListView.CHOICE_MODE_SINGLE) {
					// The radio drawable is applied on every bind of a layout row; other modes
					// keep whatever drawable the inflated layout has.
					itemView.setCheckMarkDrawable(android.R.drawable.btn_radio);
				}
				final KeyboardLayout l = (KeyboardLayout) getItem(position);
				itemView.setText(l.label);
				
				// In multiple-choice mode the first two rows are always shown checked and
				// disabled, whatever the set holds.
				if ( mode == ListView.CHOICE_MODE_MULTIPLE && position < 2 ) {
					itemView.setChecked(true);
					itemView.setEnabled(false);
				}
				else {
					// Other rows are checked when the set holds the layout's numeric id.
					itemView.setChecked(checkedIds != null &&
							checkedIds.contains(l.id));
					itemView.setEnabled(true);
				}
			}
			break;
			
			case 1 :
			{
				CheckedTextView itemView;
				
				if ( convertView == null )
				{
					layoutView = inflater.inflate(R.layout.keyboard_layout_item,
							null);
					itemView = (CheckedTextView) layoutView.findViewById(android.R.id.text1);
					// The check mark is removed only at inflation; a recycled view here is always
					// a type-1 view, so it already has none.
					itemView.setCheckMarkDrawable(null);
				}
				else
				{
					layoutView = convertView;
					itemView = (CheckedTextView) layoutView.findViewById(android.R.id.text1);
				}
				
				itemView.setText((String) getItem(position));
			}
			break;
		}
		
		return layoutView;
	}
}
