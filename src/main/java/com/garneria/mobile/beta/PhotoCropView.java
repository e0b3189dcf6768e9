/*
 * Shows a bitmap scaled to fit and centred, darkens everything outside a crop rectangle, and lets
 * the user drag the rectangle or resize it from a corner. The crop is stored in crop as fractions
 * 0–1 of the image, while onDraw records the on-screen image bounds in image. screen and
 * onTouchEvent convert between the two, so touches are ignored until a draw has set those bounds.
 * The changed callback runs after a new bitmap, an aspect preset and each finished gesture.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Crop surface that keeps the full image visible, draws a movable rule-of-thirds
 * rectangle, and optionally constrains the rectangle to an aspect ratio.
 */
final class PhotoCropView extends View {
    Bitmap bitmap; Runnable changed;
    final RectF crop=new RectF(0,0,1,1); final RectF image=new RectF(); final RectF start=new RectF();
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * ratio is crop width over height in pixels, with 0 meaning free; corner is the grabbed
     * corner, 0–3 for top-left, top-right, bottom-left and bottom-right, or -1 when the whole
     * rectangle is moved.
     */
    private float ratio=0; private int corner=-1; private float downX, downY;

    PhotoCropView(Context context){ super(context); setBackgroundColor(0xff20231f); setContentDescription("Crop photo by dragging the corners"); setTag("photo-crop-canvas"); }
    void setBitmap(Bitmap value){ bitmap=value; crop.set(0,0,1,1); ratio=0; invalidate(); if(changed!=null)changed.run(); }
    void aspect(float value){ ratio=value; if(bitmap==null)return;
        // For a positive ratio this is the crop's width over height in normalised units: a 400×200
        // bitmap with ratio 1 gives 1×200/400 = 0.5.
        float imageRatio=(value>0f? value*bitmap.getHeight() : bitmap.getWidth())/(value>0f? bitmap.getWidth() : bitmap.getHeight());
        if(value<=0f){ invalidate(); return; }
        // Takes the widest centred box that fits, so 0.5 gives w = 0.5 and h = 1, a 200×200 pixel
        // square in the middle.
        float w=Math.min(1f, imageRatio), h=w/imageRatio; crop.set((1f-w)/2f,(1f-h)/2f,(1f+w)/2f,(1f+h)/2f); invalidate(); if(changed!=null)changed.run(); }
    @Override protected void onDraw(Canvas canvas){ super.onDraw(canvas); if(bitmap==null)return;
        float scale=Math.min(getWidth()/(float)bitmap.getWidth(), getHeight()/(float)bitmap.getHeight());
        float w=bitmap.getWidth()*scale,h=bitmap.getHeight()*scale; image.set((getWidth()-w)/2f,(getHeight()-h)/2f,(getWidth()+w)/2f,(getHeight()+h)/2f);
        canvas.drawBitmap(bitmap,null,image,paint); RectF c=screen(); paint.setColor(0x99000000); paint.setStyle(Paint.Style.FILL);
        // The four bands above, below, left and right of the crop darken the area that will be cut
        // away.
        canvas.drawRect(image.left,image.top,image.right,c.top,paint); canvas.drawRect(image.left,c.bottom,image.right,image.bottom,paint);
        canvas.drawRect(image.left,c.top,c.left,c.bottom,paint); canvas.drawRect(c.right,c.top,image.right,c.bottom,paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f*getResources().getDisplayMetrics().density); paint.setColor(Color.WHITE); canvas.drawRect(c,paint);
        paint.setStrokeWidth(1f); for(int i=1;i<3;i++){ canvas.drawLine(c.left+c.width()*i/3f,c.top,c.left+c.width()*i/3f,c.bottom,paint); canvas.drawLine(c.left,c.top+c.height()*i/3f,c.right,c.top+c.height()*i/3f,paint); }
        paint.setStyle(Paint.Style.FILL); for(int i=0;i<4;i++) canvas.drawCircle(i%2==0?c.left:c.right,i<2?c.top:c.bottom,5f*getResources().getDisplayMetrics().density,paint); }
    private RectF screen(){ return new RectF(image.left+crop.left*image.width(),image.top+crop.top*image.height(),image.left+crop.right*image.width(),image.top+crop.bottom*image.height()); }
    private static float clamp(float value,float min,float max){ return Math.max(min, Math.min(max, value)); }
    @Override public boolean onTouchEvent(MotionEvent event){ if(!isEnabled()||bitmap==null||image.width()<=0)return false;
        // Touch position in crop units, clamped so a finger outside the image pins to its edge.
        float nx=clamp((event.getX()-image.left)/image.width(),0,1), ny=clamp((event.getY()-image.top)/image.height(),0,1);
        // Snapshots the crop and picks the nearest corner within 40 dp; a farther touch leaves
        // corner at -1 and moves the whole rectangle.
        if(event.getActionMasked()==MotionEvent.ACTION_DOWN){ start.set(crop); downX=nx; downY=ny; corner=-1; RectF c=screen(); float best=40f*getResources().getDisplayMetrics().density;
            for(int i=0;i<4;i++){ float x=i%2==0?c.left:c.right,y=i<2?c.top:c.bottom,d=(float)Math.hypot(event.getX()-x,event.getY()-y); if(d<best){best=d;corner=i; } }
            getParent().requestDisallowInterceptTouchEvent(true); return true; }
        if(event.getActionMasked()==MotionEvent.ACTION_MOVE){
            // The offset is clamped so the moved rectangle stays inside 0–1 without changing size.
            if(corner<0){ float dx=clamp(nx-downX,-start.left,1f-start.right), dy=clamp(ny-downY,-start.top,1f-start.bottom); crop.set(start.left+dx,start.top+dy,start.right+dx,start.bottom+dy); }
            else { boolean right=corner%2==0, bottom=corner<2; float fx=right?start.right:start.left, fy=bottom?start.bottom:start.top;
                // Size never drops below 32 bitmap pixels on either axis.
                float minW=Math.max(32f/bitmap.getWidth(),Math.abs(nx-fx)), minH=Math.max(32f/bitmap.getHeight(),Math.abs(ny-fy));
                // The opposite corner (fx, fy) stays fixed; maxW and maxH are the room between it
                // and the image edge toward the finger.
                float maxW=right?fx:1f-fx, maxH=bottom?fy:1f-fy, w=Math.max(minW,Math.abs(nx-fx)), h=Math.max(minH,Math.abs(ny-fy));
                if(ratio>0f){
                    // Normalised pixel ratio = (W/H) × (image height / image width).
                    float norm=ratio*bitmap.getHeight()/bitmap.getWidth();
                    h=w/norm;
                    // Height follows width, then both shrink together to stay in bounds: for
                    // 400×200 and ratio 1, norm = 0.5, so w = 0.3 gives h = 0.6, which is 120×120
                    // pixels.
                    if(h>maxH){h=maxH;w=h*norm;} if(w>maxW){w=maxW;h=w/norm;}
                }
                else{ w=Math.min(w,maxW); h=Math.min(h,maxH); }
                crop.set(right?fx-w:fx,bottom?fy-h:fy,right?fx:fx+w,bottom?fy:fy+h); }
            invalidate(); return true; }
        // Releases the parent and reports the final crop once per gesture, not on every move.
        if(event.getActionMasked()==MotionEvent.ACTION_UP||event.getActionMasked()==MotionEvent.ACTION_CANCEL){ getParent().requestDisallowInterceptTouchEvent(false); if(changed!=null)changed.run(); performClick(); return true; }
        return true; }
    @Override public boolean performClick(){ super.performClick(); return true; }
}
