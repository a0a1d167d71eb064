/*
 * Hosts a ViewportController's drawing: it paints a white background, lets the attached controller
 * draw the viewport, and sizes itself from the controller's scaled dimensions. setDisplay keeps
 * the link two-way by detaching the old controller and attaching the new one. Input methods get a
 * BackspaceTrackingConnection with no text-editing features requested.
 */
package com.lanronix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.lanronix.client.ViewportController;

public class MainView extends View {
   /**
    * Null until setDisplay is called; while null, onDraw paints only white and onMeasure takes the
    * spec sizes unchanged.
    */
   private ViewportController display = null;

   public MainView(final Context context) {
      super(context);
   }


   public MainView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
   }


   public MainView(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
   }

   @Override
   public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
      final BackspaceTrackingConnection con = new BackspaceTrackingConnection (this, false);
      outAttrs.actionLabel = null;
      // TYPE_NULL asks the input method for plain key input rather than a text-editing model.
      outAttrs.inputType = InputType.TYPE_NULL;
      outAttrs.imeOptions = 0;
      return con;
   }

   @Override
   protected void onDraw(final Canvas canvas) {
      canvas.drawColor(Color.WHITE);

      if(display != null) {
         display.drawViewport(canvas);
      }

      super.onDraw(canvas);
   }

   @Override
   protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
      if(display != null) {
         final int w = display.getScaledWidth();
         final int h = display.getScaledHeight();
         // Each axis takes the spec size only when the mode is not UNSPECIFIED and that size
         // exceeds the scaled size; otherwise it takes the scaled size. With a scaled width of
         // 800, EXACTLY 1080 gives 1080, but AT_MOST 600 gives 800.
         setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && MeasureSpec.getSize(widthMeasureSpec) > w ? MeasureSpec.getSize(widthMeasureSpec) : w, MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && MeasureSpec.getSize(heightMeasureSpec) > h ? MeasureSpec.getSize(heightMeasureSpec) : h);
      }
      else {
         setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
      }
   }

   public void setDisplay(final ViewportController display) {
      // Re-setting the same controller does nothing, which avoids a needless relayout.
      if(this.display != display) {
         if(this.display != null) {
            this.display.attachView((View)null);
         }

         this.display = display;

         if(this.display != null) {
            display.attachView(this);
         }

         // The measured size depends on the controller's scaled size, so a new controller needs a
         // fresh measure.
         requestLayout();
      }
   }
}
