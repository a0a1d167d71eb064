/*
 * Preference row for one launchable entry: the title comes from the entry name, the icon is picked
 * and scaled to the size of the default app icon, and up to two summary lines are built from the
 * entry's directory and caption. refresh fills whichever views exist, so it runs both when the
 * entry changes and after onCreateView has found the icon and second-summary views. A click inside
 * OneServerActivity refreshes that activity's server config and sets an intent carrying the launch
 * options for Main before the base click handling runs.
 */
package com.lanronix;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanronix.guiclient.R;
import com.lanronix.apps.ResourceEntry;
import com.lanronix.client.Sprite;
import com.lanronix.core.LaunchOptions;

/**
 * Представление параметров для старта одной программы на удаленном
 * Lanronix-сервере.
 */
public class ServerPreference extends Preference
{
	/** Данные, использованные для отображения. */
	private ResourceEntry					serverInfo;

	/** Элементы отображения данных. */
	private ImageView			iconView;

	/** Элемент, содержащий вторичную информацию. */
	private TextView			secondSummary;

	/** Информация по размерам отображаемых картинок (зависит от настроек Android) */
	private int					iconWidth		= -1;
	/**
	 * Both stay -1 until onCreateView reads the intrinsic size of the default icon; entry images
	 * are then picked and scaled to that size.
	 */
	private int					iconHeight		= -1;

	public ResourceEntry getServerInfo()
	{
		return serverInfo;
	}

	/**
	 * @param p Параметры старта для отображения и вызова
	 */
	public void setServerInfo(ResourceEntry p)
	{
		this.serverInfo = p;
		refresh();
	}

	/**
	 *  Обновляется визуальное представление параметров
	 */
	public void refresh()
	{
		// With no entry, every field is cleared and the second summary is hidden.
		if ( serverInfo == null )
		{
			setTitle(null);
			setSummary(null);

			if ( iconView != null )
			{
				iconView.setImageBitmap(null);
			}

			if ( secondSummary != null )
			{
				secondSummary.setVisibility(View.GONE);
				secondSummary.setText(null);
			}
		}
		else
		{
			setTitle(serverInfo.name);

			if ( iconView != null )
			{
				// When no entry image is picked, the default application icon is shown instead.
				Sprite image = serverInfo.pickImage(iconWidth, iconHeight);

				if ( image != null )
				{
					Bitmap bmp = image.scaled(iconWidth, iconHeight);
					iconView.setImageBitmap(bmp);
				}
				else
				{
					iconView.setImageResource(R.drawable.icon);
				}
			}

			String bestSummary, secondarySummary;

			if ( serverInfo.directory != null
					&& serverInfo.directory.length() > 0 )
			{
				bestSummary = getContext().getString(R.string.label_dir_summary,
						serverInfo.directory);
			}
			else
			{
				bestSummary = null;
			}

			if ( serverInfo.caption != null
					&& serverInfo.caption.length() > 0 )
			{
				secondarySummary = getContext().getString(
						R.string.label_params_summary, serverInfo.caption);
			}
			else
			{
				secondarySummary = null;
			}

			// Directory text takes the main summary when present, with the caption on the second
			// line; without a directory the caption moves up to the main summary and the second
			// line is hidden. For example, an empty directory and a set caption give one summary
			// line showing the caption.
			if ( bestSummary != null )
			{
				setSummary(bestSummary);

				if ( secondSummary != null )
				{
					if ( secondarySummary != null )
					{
						secondSummary.setText(secondarySummary);
						secondSummary.setVisibility(View.VISIBLE);
					}
					else
					{
						secondSummary.setVisibility(View.GONE);
						secondSummary.setText(null);
					}
				}
			}
			else
			{
				if ( secondSummary != null )
				{
					secondSummary.setVisibility(View.GONE);
					secondSummary.setText(null);
				}

				setSummary(secondarySummary);
			}
		}
	}

	/**
	 * Конструктор объекта для отображения заданного набора параметров.
	 * 
	 * @param context
	 *            активность сервера, в которой отображается объект
	 */
	public ServerPreference(OneServerActivity context)
	{
		super(context);
		setLayoutResource(R.layout.app_preference);
	}

	@Override
	protected void onClick()
	{
		// Перед запуском обновим конфигурацию.
		Context context = getContext();

		if ( context instanceof OneServerActivity &&
				serverInfo != null )
		{
			OneServerActivity activity = (OneServerActivity) context;
			activity.refreshServerConfig();
			
			Intent theIntent = new Intent(activity, Main.class);
			LaunchOptions params = activity.buildParams(serverInfo);
			theIntent.putExtra("com.lanronix.gte.Params", params);
			
			// CLEAR_TOP reuses a Main instance already in the task and finishes the activities
			// above it instead of stacking a new one.
			theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The intent must be set before super.onClick, which is where the base Preference
			// handling starts it.
			this.setIntent(theIntent);
		}

		super.onClick();
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		View v = super.onCreateView(parent);

		Resources res = getContext().getResources();
		Drawable d = res.getDrawable(R.drawable.icon);

		if ( d != null )
		{
			iconWidth = d.getIntrinsicWidth();
			iconHeight = d.getIntrinsicHeight();
		}

		iconView = (ImageView) v.findViewById(R.id.app_icon);
		secondSummary = (TextView) v.findViewById(R.id.second_summary);

		// refresh runs again now that the child views exist, because calls made before this
		// skipped the icon and the second summary.
		refresh();
		
		return v;
	}
}
