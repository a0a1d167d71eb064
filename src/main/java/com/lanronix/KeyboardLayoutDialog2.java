/*
 * Abstract alert dialog that lists keyboard layouts from resource arrays in a ListView and passes
 * the clicked layout's locale to the subclass through onLayoutChosen. The constructor fixes
 * inputLayoutId. onCreate builds the list and its KeyboardLayoutAdapter, and loadLayouts sets the
 * item order: the input layout first, then a system item, then the rest sorted by label for the UI
 * language. Both the selection and the optional availableIds filter travel as comma-separated id
 * strings through the getters, setters and the saved instance state.
 */
package com.lanronix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanronix.guiclient.R;
import com.lanronix.client.ViewportController;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class KeyboardLayoutDialog2 extends AlertDialog implements android.widget.AdapterView.OnItemClickListener
{
    /**
     * Checked layout ids as Integer objects; the set is passed to the adapter when the adapter is
     * created and is only cleared and refilled here, never replaced.
     */
    private final Set selectedIds;
    /**
     * Optional id filter: null lists every layout from the resources, while an empty set lists
     * only the input layout and the system item.
     */
    private Set availableIds;
    /**
     * An AbsListView choice mode; onItemClick checks a single item in CHOICE_MODE_SINGLE and
     * toggles items in any other mode.
     */
    private final int choiceMode;
    private KeyboardLayoutAdapter adapter;
    private int inputLayoutId;

    public KeyboardLayoutDialog2(Context context, int choice_mode)
    {
        super(context);
        this.selectedIds = new HashSet();
        this.adapter = null;
        this.inputLayoutId = ViewportController.getLocaleId(context);
        this.choiceMode = choice_mode;
        this.availableIds = null;

        boolean found = false;
        // The id from ViewportController is kept only if it appears in the resource id array;
        // otherwise the fallback below replaces it.
        int ailayouts[] = context.getResources().getIntArray(R.array.available_keyboard_layout_ids);
        for(int i = 0; i < ailayouts.length; i++)
        {
            if(ailayouts[i] == inputLayoutId)
            {
                found = true;
                break;
            }
        }
        if(!found) inputLayoutId = 1033;//fallback, en-US
    }

    private View buildListView()
    {
        ListView listview = new ListView(getContext(), null, android.R.attr.dropDownListViewStyle);
        // API levels below 11 get an explicit white list background.
        if(Integer.parseInt(Build.VERSION.SDK) < 11) listview.setBackgroundColor(0xffffffff);
        listview.setChoiceMode(choiceMode);
        // createAdapter also stores the adapter in the field, so setAvailableIds can later push a
        // reloaded list into it.
        listview.setAdapter(createAdapter());
        listview.setOnItemClickListener(this);
        return listview;
    }

    private ListAdapter createAdapter()
    {
        Context ctx = getContext();
        adapter = new KeyboardLayoutAdapter(
                ctx,
                loadLayouts(),
                selectedIds,
                choiceMode
            );
        return adapter;
    }
    private KeyboardLayout[] loadLayouts()
    {
        Resources res = getContext().getResources();
        String locales[] = res.getStringArray(R.array.available_keyboard_locales);
        String names[] = res.getStringArray(R.array.available_keyboard_layout_names);
        int layoutIds[] = res.getIntArray(R.array.available_keyboard_layout_ids);
        // The loop is bounded by the shorter of the locale and name arrays, and the id array is
        // read with the same index.
        int c = Math.min(locales.length, names.length);
        List layouts = new ArrayList();
        KeyboardLayout def_layout = null;
        for(int i = 0; i < c; i++)
        {
            KeyboardLayout lay = new KeyboardLayout(locales[i], names[i], layoutIds[i]);
            // The first entry matching inputLayoutId is set aside and bypasses the availableIds
            // filter, so it is shown even when the filter omits it; a later entry with the same id
            // goes through the filter like any other.
            if(def_layout == null && lay.id == inputLayoutId) def_layout = lay;//schovame si puvodni vychozi layout
            else if(availableIds == null || availableIds.contains(lay.id)) layouts.add(lay);
        }
        //layouty seradime podle nazvu dle jazyka UI
        Locale l;
        String clock = res.getString(R.string.current_ui_locale);
        // Null, empty or "en_US" gives Locale.US; "cs_cz" splits at the underscore into language
        // "cs" and country "CZ"; a value without an underscore becomes a language-only locale.
        if(clock == null || clock.length() == 0 || clock.equalsIgnoreCase("en_US")) l = Locale.US;
        else
        {
            int lidx = clock.indexOf('_');
            if(lidx >= 0)
            {
                String country = clock.substring(lidx + 1).toUpperCase();
                String lang = clock.substring(0, lidx).toLowerCase();
                l = new Locale(lang, country);
            }
            else l = new Locale(clock.toLowerCase());
        }
        Collator coll = Collator.getInstance(l);
        // Sorting happens before the two top items are inserted, so they keep their fixed
        // positions.
        Collections.sort(layouts, new LayoutNameComparator(this, coll));
        //na zacatek pridame systemovy layout
        layouts.add(0, new KeyboardLayout("android", res.getString(R.string.system_keyboard_layout_item_name), 1));
        if(def_layout != null) layouts.add(0, def_layout);//puvodni vychozi layout uplne nahoru
        return (KeyboardLayout[])layouts.toArray(new KeyboardLayout[layouts.size()]);
    }

    public int getInputLayoutId(){return inputLayoutId;}

    /**
     * Replaces any previous selection with this single id.
     */
    public void selectLayout(int layoutId){selectedIds.clear();selectedIds.add(Integer.valueOf(layoutId));}

    public void setAvailableIds(String idsCsv)
    {
        if(idsCsv == null) availableIds = null;
        else
        {
            // For example "5,x,7" yields {5, 7}, because unparsable parts are skipped; "" yields
            // one unparsable part and so an empty set.
            String sids[] = idsCsv.split(",");
            availableIds = new HashSet(sids.length);
            for(String sid : sids)
            {
                try{availableIds.add(Integer.valueOf(sid));}
                catch(NumberFormatException e){;}
            }
        }
        // Rebuilds the adapter's list only once the adapter exists; before onCreate, loadLayouts
        // will read the new filter anyway.
        if(adapter != null) adapter.setLayouts(loadLayouts());
    }

    public String getSelectedIds()
    {
        // An empty selection returns null rather than ""; ids are joined in HashSet order, which
        // is unspecified.
        if(selectedIds.isEmpty()) return null;
        StringBuffer strb = new StringBuffer();
        for(Iterator ids = selectedIds.iterator(); ids.hasNext();)
        {
            Integer i = ((Integer)ids.next());
            if(strb.length() != 0) strb.append(',');
            strb.append(i.toString());
        }
        return strb.toString();
    }

    public void setSelectedIds(String selIdsCsv)
    {
        selectedIds.clear();
        // Null or empty input leaves the selection empty.
        if(selIdsCsv != null && selIdsCsv.length() > 0)
        {
            for(String sid : selIdsCsv.split(","))
            {
                try{selectedIds.add(Integer.valueOf(sid));}
                catch(NumberFormatException e){;}
            }
        }
    }
    /**
     * Receives the clicked layout's locale, or "more" for a String item.
     */
    protected abstract void onLayoutChosen(String locale);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The view must be set before super.onCreate, because AlertDialog installs its content
        // during onCreate.
        setView(buildListView());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // The clicked item is taken from the parent's adapter, not from the adapter field.
        ListAdapter listAdapter = (ListAdapter)parent.getAdapter();
        KeyboardLayout lay = null;
        Object item = listAdapter.getItem(position);
        if(item instanceof KeyboardLayout) lay = (KeyboardLayout)item;

        if(lay != null && lay.locale != null)
        {
            if(listAdapter instanceof KeyboardLayoutAdapter)
            {
                // Both branches change checked state only for KeyboardLayout items with a locale;
                // onLayoutChosen still fires for every such click.
                if(choiceMode == AbsListView.CHOICE_MODE_SINGLE)//jediny vyber, zaskrtnuti resime primo v adapteru
                {
                    ((KeyboardLayoutAdapter)listAdapter).clearChecked();
                    ((KeyboardLayoutAdapter)listAdapter).checkItem(lay.id);
                }
                else if(position >= 2) //prvni dve polozky se neprepinaji
                    ((KeyboardLayoutAdapter)listAdapter).toggleItem(lay.id);
            }
            this.onLayoutChosen(lay.locale);
        }
        else if(item instanceof String) //hit na jiny layout..
        {
            // A KeyboardLayout whose locale is null triggers neither callback.
            this.onLayoutChosen("more");
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Selection is restored first, then the filter, which also reloads the adapter's list if
        // the adapter already exists.
        setSelectedIds(savedInstanceState.getString("selected"));
        setAvailableIds(savedInstanceState.getString("available"));
    }

    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle state = super.onSaveInstanceState();
        state.putString("selected", this.getSelectedIds());
        // The three cases round-trip through setAvailableIds: null stays null, an empty set is
        // saved as "" and restores as an empty set, and anything else becomes a comma list.
        if(availableIds == null) state.putString("available", null);
        else if(availableIds.isEmpty()) state.putString("available", "");
        else
        {
            StringBuffer strb = new StringBuffer();
            for(Iterator ids = availableIds.iterator(); ids.hasNext();)
            {
                Integer i = ((Integer)ids.next());
                if(strb.length() > 0) strb.append(',');
                strb.append(i.toString());
            }
            state.putString("available", strb.toString());
        }
        return state;
    }
}
