/*
 * Turns an array of ResourceEntry items into list rows, each built from the app_preference layout
 * with an icon, a title and up to two summary lines. The constructor reads the intrinsic size of
 * the default icon once. getView uses that size both to pick a sprite from the entry and to scale
 * it, and falls back to the default icon when no sprite is picked. Item ids are simply array
 * positions.
 */
package com.lanronix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanronix.apps.ResourceEntry;
import com.lanronix.client.Sprite;
import com.lanronix.guiclient.R;

class AppListAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private ResourceEntry[] apps;
	/**
	 * Both stay -1 when the default drawable lookup returns null, and that value is then passed
	 * unchanged to pickImage and scaled.
	 */
	private int iconWidth = -1;
	private int iconHeight = -1;
	
	public AppListAdapter(Context context, ResourceEntry[] apps) {
		// Rejecting a null array here lets getCount and getItem index it later without checks.
		if(apps == null) throw new NullPointerException();
		this.apps = apps;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Drawable defaultIcon = context.getResources().getDrawable(R.drawable.icon);
		if(defaultIcon != null) {
			iconWidth = defaultIcon.getIntrinsicWidth();
			iconHeight = defaultIcon.getIntrinsicHeight();
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return apps.length;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return apps[position];
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled row is reused as is; every widget in it is reassigned below, so no content
        // from its previous entry is left over.
        if (convertView == null)
            view = inflater.inflate(R.layout.app_preference, null);
        else
            view = convertView;
        
        ResourceEntry app = (ResourceEntry)getItem(position);
        ImageView image = (ImageView)view.findViewById(R.id.app_icon);
        Sprite sprite = app.pickImage(iconWidth, iconHeight);
        if(sprite != null) {
        	Bitmap bmp = sprite.scaled(iconWidth, iconHeight);
        	image.setImageBitmap(bmp);
        } else {
            image.setImageResource(R.drawable.icon);
        }

        TextView text = (TextView)view.findViewById(android.R.id.title);
        text.setText(app.name);

        TextView summary = (TextView)view.findViewById(android.R.id.summary);
        TextView summary2 = (TextView)view.findViewById(R.id.second_summary);

        // dirText stays null for a null or empty directory, and the matching summary line is then
        // hidden.
        String dirText = null;
        if(app.directory != null && app.directory.length()>0) {
        	dirText = view.getContext().getString(R.string.label_dir_summary, app.directory);
        }
        
        String paramsText = null;
        if(app.caption != null && app.caption.length()>0) {
        	paramsText = view.getContext().getString(R.string.label_params_summary, app.caption);
        }
        
        summary.setText(dirText);
        // GONE rather than INVISIBLE, so an absent line takes no space in the row.
        summary.setVisibility(dirText!=null ? View.VISIBLE : View.GONE);
        summary2.setText(paramsText);
        summary2.setVisibility(paramsText!=null ? View.VISIBLE : View.GONE);
        return view;
			
	}

}
