/*
 * Puts version-dependent platform calls behind one object. getInstance picks a subclass by the
 * device API level once and caches it, and callers route display size, pointer, locale, popup,
 * settings and redraw calls through it. The base class keeps the oldest behaviour: a single touch
 * pointer, the locale read from Configuration.locale and an explicit settings activity. Where
 * hidden framework members are needed it uses reflection, caches the found Method objects in
 * instance fields, and falls back to public calls when lookup or invocation fails.
 */
package com.lanronix.compat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class PlatformCompat
{
    /**
     * Singleton created on the first getInstance call and returned unchanged afterwards.
     */
    private static PlatformCompat instance = null;
    /**
     * Reflection caches filled lazily by invalidateKey and invalidateKeys; they stay null until a
     * lookup succeeds.
     */
    private Method invalidateKeyMethod = null;
    private Method invalidateAllMethod = null;

    PlatformCompat(){}

    /** Vrati instanci odpovidajici verzi API zarizeni */
    public static PlatformCompat getInstance()
    {
        if(instance == null)
        {
            // A VerifyError while creating the chosen subclass falls back to the base class.
            try
            {
                // Thresholds are tested from highest to lowest, so API 19 gets RealDisplayMetrics
                // and API 10 gets Api9Compat.
                int ver = Integer.parseInt(Build.VERSION.SDK);
                if(ver >= 24) instance = new LocaleListSupport();
                else if(ver >= 17) instance = new RealDisplayMetrics();
                else if(ver >= 13) instance = new RawDisplaySize();
                else if(ver >= 11) instance = new Api11Compat();
                else if(ver >= 9) instance = new Api9Compat();
                else if(ver >= 8) instance = new Api8Compat();
                else if(ver >= 5) instance = new PointerCompat();
                else instance = new KeyboardViewCompat();
            }
            catch(VerifyError e){instance = new PlatformCompat();}
        }
        return instance;
    }
    /** Vrati default. velikost ikon pro launcher aplikaci */
    public int getAppIconSize(Activity activity){return activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);}

    /** Zakladni verze zna jen jeden pointer: vrati 0, pro zaporny vstup -1. */
    public int getPointerIndex(MotionEvent event, int actionId){return actionId >= 0 ? 0 : -1;}
    /** Zakladni verze zna jen jeden pointer: vrati 0, pro zaporny vstup -1. */
    public int getPointerId(MotionEvent event, int pointerIndex){return pointerIndex >= 0 ? 0 : -1;}
    /** Vrat X pointeru s patricnym indexem. Zakladni verze zna jen pointer s indexem 0 */
    public float getPointerX(MotionEvent event, int pointerIndex)
    {
        // The base class handles only pointer index 0; any other index throws.
        if(pointerIndex != 0) throw new IllegalArgumentException("Invalid pointer index, does this Android version support multitouch?");
        return event.getX();
    }
    /** Vrat Y pointeru s patricnym indexem. Zakladni verze zna jen pointer s indexem 0 */
    public float getPointerY(MotionEvent event, int pointerIndex)
    {
        if(pointerIndex != 0) throw new IllegalArgumentException("Invalid pointer index, does this Android version support multitouch?");
        return event.getY();
    }
    /** Vrati sirku vychoziho displeje. */
    public int getDisplayWidth(Activity activity)
    {
        WindowManager mgr = activity.getWindowManager();
        Display disp = mgr.getDefaultDisplay();
        return disp.getWidth();
    }
    /** Vrati vysku vychoziho displeje. */
    public int getDisplayHeight(Activity activity)
    {
        WindowManager mgr = activity.getWindowManager();
        Display disp = mgr.getDefaultDisplay();
        return disp.getHeight();
    }
    /** Vrati velikost viditelne oblasti okna; pokud se predana orientace lisi od aktualni, vrati rozmery prohozene */
    public Point getDisplaySize(Activity activity, int viewRightToLeftScriptOrientation)
    {
        Window win = activity.getWindow();
        Rect r = new Rect();
        win.getDecorView().getWindowVisibleDisplayFrame(r);
        // The orientations match when the argument is 2 and the configuration is landscape, or
        // when neither holds; for example, 2 with a portrait configuration takes the second
        // branch.
        boolean same_orientation = (viewRightToLeftScriptOrientation == 2) ==
                (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // When they match, the result is the width and height of the window's visible frame.
        return same_orientation == true ? new Point(r.width(), r.height()) : new Point(r.bottom, r.right - r.top);
    }
    /** Vytvori novy ovladac pro popup */
    public PopupController createPopupHelper(Context context){return new DropdownPopup(context);}

    public Locale getLocale(Configuration cfg){return cfg.locale;}

    public void openAppSettings(Activity activity, String packageId, int rc)
    {
        // Targets the settings app's application-details activity by explicit class name, passing
        // the package in an extra; the result reaches the activity with request code rc.
        Intent settingsIntent = new Intent(Intent.ACTION_VIEW);
        settingsIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
        settingsIntent.putExtra("com.android.settings.ApplicationPkgName", packageId);
        activity.startActivityForResult(settingsIntent, rc);
    }
    /** Skryje pocitadlo v progress dialogu.
     * Soucastky dialogu jsou privatni, proto je nutne pouzit reflexi.
     **/
    public void hideProgressNumber(ProgressDialog dlg)
    {
        try
        {
            // Reads the private counter view by reflection; any failure, including a missing
            // field, is swallowed and the counter stays visible.
            Field field = ProgressDialog.class.getDeclaredField("mProgressNumber");
            field.setAccessible(true);
            Object obj = field.get(dlg);
            if(obj instanceof View) ((View)obj).setVisibility(View.GONE);
        }
        catch(Exception e){;}
    }
    /**
     * No-op hook called at activity start.
     */
    public void onActivityStart(Activity activity){;}
    public void startViewAnimation(Context context, View target, int id){target.startAnimation(AnimationUtils.loadAnimation(context, id));}
    public void setLocale(Configuration dstConfig, Locale locale){dstConfig.locale = locale;}
    /** Provede invalidaci klaves predaneho KeyboardView */
    public void invalidateKeys(KeyboardView dest)
    {
        // Tries invalidateAllKeys, then invalidateAll, then the public View.invalidate(), and
        // caches the first method found, so later calls skip the lookup.
        if(invalidateAllMethod == null)
        {
            try
            {
                invalidateAllMethod = KeyboardView.class.getDeclaredMethod("invalidateAllKeys", (Class[])null);
                invalidateAllMethod.setAccessible(true);
            }
            catch(Exception e)
            {
                try
                {
                    invalidateAllMethod = KeyboardView.class.getDeclaredMethod("invalidateAll", (Class[])null);
                    invalidateAllMethod.setAccessible(true);
                }
                catch(Exception ee)
                {
                    try
                    {
                        invalidateAllMethod = KeyboardView.class.getMethod("invalidate", (Class[])null);
                        invalidateAllMethod.setAccessible(true);
                    }
                    catch(Exception eee){;}
                }
            }
        }

        // If the cached method throws when invoked, a plain invalidate() redraws the whole view
        // instead.
        try{if(invalidateAllMethod != null) invalidateAllMethod.invoke(dest, (Object[])null);}
        catch(Exception e){dest.invalidate();}
    }
    /** Invaliduje jednu klavesu. Nejprve zkusi skrytou metodu KeyboardView.invalidateKey(),
     * pokud neni k dispozici nebo selze, invaliduje oblast klavesy.
    **/
    public void invalidateKey(KeyboardView dest, int keyIdx)
    {
        if(invalidateKeyMethod == null)
        {
            try
            {
                // A failed lookup leaves the field null, so the lookup is repeated on every call.
                invalidateKeyMethod = KeyboardView.class.getDeclaredMethod("invalidateKey", new Class[]{int.class});
                invalidateKeyMethod.setAccessible(true);
            }
            catch(Exception e){;}
        }
        try
        {
            if(invalidateKeyMethod != null)
            {
                // The hidden method is called only when the view has a nonzero size, and the
                // method returns in either case, so a zero-size view is not redrawn.
                if(dest.getWidth() > 0 && dest.getHeight() > 0) invalidateKeyMethod.invoke(dest, Integer.valueOf(keyIdx));
                return;
            }
        }
        catch(Exception e){;}
        // Volani se nepodarilo, invalidujeme aspon oblast klavesy
        try
        {
            // Fallback redraws the key's rectangle shifted by the padding: a key at x=10, y=20
            // with size 30x40 and padding 5 and 6 gives (15, 26, 45, 66). A key index out of range
            // is ignored.
            Keyboard.Key key = (Keyboard.Key)(dest.getKeyboard().getKeys().get(keyIdx));
            int pl = dest.getPaddingLeft();
            int pt = dest.getPaddingTop();
            int l = key.x + pl;
            int t = key.y  + pt;

            int r = pl + key.x + key.width;
            int b = key.y  + pt + key.height;
            dest.invalidate(l, t, r, b);
        }
        catch(IndexOutOfBoundsException e){;}
    }
    /** Vrati adresar pro spool, pokud neexistuje, vytvori ho */
    public File getSpoolDirectory()
    {
        // The directory is lanronix/trmspool under external storage and is created with its
        // parents when absent.
        File spoolDir = new File(new File(Environment.getExternalStorageDirectory(), "lanronix"), "trmspool");
        if(!spoolDir.exists()) spoolDir.mkdirs();
        return spoolDir;
    }
}
