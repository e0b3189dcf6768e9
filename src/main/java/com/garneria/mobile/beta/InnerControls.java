/*
 * Builds small UI pieces: text buttons, 48dp icon buttons, a two-action row that switches between
 * side-by-side and stacked, and pinch, pan and swipe handling for images, used by a full-screen
 * photo viewer. Buttons take their text locale from a hosting MainActivity or ChatActivity. The
 * action row measures its children's text on each measure pass to choose its orientation. zoom
 * shares one scale value among its listeners, and localPhoto decodes downsampled bytes, wires zoom
 * without swipe targets and recycles the bitmap when the dialog closes.
 */
package com.garneria.mobile.beta;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Button, action row and image interaction helpers. */
final class InnerControls {
    static final int DARK = 0xFF25231E, SECONDARY = 0xFFFFFFFF;

    /**
     * Rounds to the nearest pixel, e.g. 48dp at density 2.75 gives 132.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static Button button(Context c,String t,boolean primary,Runnable r){
        Button b=new AdaptiveUi.Action(c);
        // Only MainActivity and ChatActivity hosts set a text locale; other contexts keep the
        // default.
        if(c instanceof MainActivity) b.setTextLocale(MarketPresentation.locale(((MainActivity)c).lang));
        else if(c instanceof ChatActivity) b.setTextLocale(MarketPresentation.locale(((ChatActivity)c).lang));
        b.setText(t); styleButton(b,primary);
        b.setOnClickListener(v->r.run()); return b;
    }

    static void styleButton(Button b,boolean primary){ MaisonUi.apply(b,primary); }

    static void quiet(Button b){
        Context c=b.getContext();
        // Transparent content with a white mask of radius 10 gives a low-alpha ripple with no
        // visible fill.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x10000000), ShopStyle.bg(c,0,10), ShopStyle.bg(c,0xffffffff,10)));
        // The first matching state wins, so the disabled grey is listed before the catch-all empty
        // state.
        b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled},new int[0]}, new int[]{0xffa5a298,0xff66636e}));
    }

    static IconButton icon(Context c,String icon,String label,boolean primary,Runnable r){
        return new IconButton(c,icon,label,primary,r);
    }

    static LinearLayout actions(MainActivity a,View first,View second){ return actions(a,first,second,false); }

    // Lays the two actions side by side, stacking them when they do not fit or the font scale is large
    static LinearLayout actions(MainActivity a,View first,View second,boolean forceStacked){
        return new LinearLayout(a){
            // Null until the first measure, which forces the initial layout params to be assigned.
            private Boolean stacked;
            {
                setGravity(Gravity.CENTER_VERTICAL); setBaselineAligned(false);
                addView(first,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1)); addView(second,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
            }
            @Override protected void onMeasure(int ws,int hs){
                int w=MeasureSpec.getSize(ws)-getPaddingLeft()-getPaddingRight();
                // UNSPECIFIED width never stacks. Otherwise it stacks when both widths plus an 8dp
                // gap exceed the space, or forceStacked is set and fontScale is above 1.25; e.g.
                // at density 2 two minimum-width actions need 192+192+16=400px, so 380px stacks.
                boolean stack=MeasureSpec.getMode(ws)!=MeasureSpec.UNSPECIFIED
                        && (w<actionWidth(a,first)+actionWidth(a,second)+a.dp(8)
                        || (forceStacked && a.getResources().getConfiguration().fontScale>1.25f));
                // Params are replaced only when the orientation flips, avoiding new layout
                // requests on every pass.
                if(stacked==null || stacked!=stack){
                    stacked=stack; setOrientation(stack?VERTICAL:HORIZONTAL);
                    LayoutParams one=new LayoutParams(stack?LayoutParams.MATCH_PARENT:0,LayoutParams.WRAP_CONTENT,stack?0:1);
                    // The 8dp gap sits right of the first action in a row and below it in a stack.
                    one.rightMargin=stack?0:a.dp(8); one.bottomMargin=stack?a.dp(8):0;
                    first.setLayoutParams(one);
                    second.setLayoutParams(new LayoutParams(stack?LayoutParams.MATCH_PARENT:0,LayoutParams.WRAP_CONTENT,stack?0:1));
                }
                super.onMeasure(ws,hs);
            }
        };
    }

    /**
     * Text views count measured text plus compound padding, at least 96dp; other views take at
     * least 48dp or their own minimum width.
     */
    private static int actionWidth(MainActivity a,View c){
        if(c instanceof TextView){
            TextView t=(TextView)c;
            return Math.max(a.dp(96),(int)Math.ceil(t.getPaint().measureText(t.getText().toString()))+t.getCompoundPaddingLeft()+t.getCompoundPaddingRight());
        }
        return Math.max(a.dp(48),c.getMinimumWidth());
    }

    static final class IconButton extends FrameLayout {
        private final View mark;
        IconButton(Context c,String icon,String label,boolean primary,Runnable r){
            super(c); setMinimumWidth(dp(c,48)); setMinimumHeight(dp(c,48)); setFocusable(true); setClickable(true);
            setContentDescription(label); setTooltipText(label); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Primary buttons get a dark halo; secondary ones have a transparent resting fill.
            int halo=primary?0xcc292c28:0x00000000;
            StateListDrawable state=new StateListDrawable();
            state.addState(new int[]{-android.R.attr.state_enabled},ShopStyle.bg(c,primary?0x44292c28:0x66f2f1ec,24));
            state.addState(new int[0],ShopStyle.bg(c,halo,24));
            // The 4dp inset leaves a visible 40dp shape inside the 48dp touch target.
            setBackground(new InsetDrawable(new RippleDrawable(ColorStateList.valueOf(primary?0x33ffffff:0x18000000),state,ShopStyle.bg(c,0xffffffff,24)),dp(c,4)));
            mark=new ShopStyle.Icon(c,icon,primary?Color.WHITE:0xff211f24);
            addView(mark,new LayoutParams(dp(c,22),dp(c,22),Gravity.CENTER));
            setOnClickListener(v->r.run());
        }
        /**
         * A disabled button's icon fades to 28% opacity.
         */
        @Override public void setEnabled(boolean enabled){ super.setEnabled(enabled); if(mark!=null) mark.setAlpha(enabled?1f:.28f); }
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){
            // Reported to accessibility services as a Button, not a FrameLayout.
            super.onInitializeAccessibilityNodeInfo(info); info.setClassName(Button.class.getName());
        }
    }

    static void zoom(Context c,ImageView image,Runnable previous,Runnable next){
        // Held in a one-element array so the listener classes can update the shared scale.
        final float[] scale={1f};
        Matrix matrix=new Matrix();
        ScaleGestureDetector scaleDetector=new ScaleGestureDetector(c,new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            @Override public boolean onScale(ScaleGestureDetector detector){
                if(image.getDrawable()==null) return false;
                // Clamped to 1x–4x and applied as a ratio: at 3.5 with factor 1.5 the target 5.25
                // clamps to 4, so the matrix scales by 4/3.5 around the focus point.
                float next=Math.max(1f,Math.min(4f,scale[0]*detector.getScaleFactor()));
                matrix.set(image.getImageMatrix()); matrix.postScale(next/scale[0],next/scale[0],detector.getFocusX(),detector.getFocusY());
                image.setScaleType(ImageView.ScaleType.MATRIX); image.setImageMatrix(matrix); scale[0]=next; return true;
            }
        });
        GestureDetector gestures=new GestureDetector(c,new GestureDetector.SimpleOnGestureListener(){
            @Override public boolean onDown(MotionEvent e){return true;}
            // FIT_CENTER discards the custom matrix, so the view returns to its fitted size.
            @Override public boolean onDoubleTap(MotionEvent e){image.setScaleType(ImageView.ScaleType.FIT_CENTER); scale[0]=1f; return true;}
            @Override public boolean onScroll(MotionEvent start,MotionEvent end,float x,float y){
                // Panning only applies when zoomed past about 1x; the 1.01 margin absorbs
                // rounding.
                if(scale[0]<=1.01f) return false; matrix.set(image.getImageMatrix()); matrix.postTranslate(-x,-y); image.setImageMatrix(matrix); return true;
            }
            @Override public boolean onFling(MotionEvent start,MotionEvent end,float vx,float vy){
                // Swipe navigation only works unzoomed, needs at least 45dp of horizontal travel
                // that exceeds the vertical, and a leftward fling (negative vx) picks next.
                if(scale[0]>1.01f || start==null) return false;
                if(Math.abs(end.getX()-start.getX())<dp(c,45) || Math.abs(end.getX()-start.getX())<Math.abs(end.getY()-start.getY())) return false;
                Runnable run=vx<0?next:previous; if(run!=null) run.run(); return run!=null;
            }
        });
        // Pinches go first, and other gestures see events only while no pinch is in progress; the
        // listener consumes every event.
        image.setOnTouchListener((v,event)->{ scaleDetector.onTouchEvent(event); if(!scaleDetector.isInProgress()) gestures.onTouchEvent(event); return true; });
    }

    static Dialog localPhoto(MainActivity a,byte[] bytes){
        Dialog d=new Dialog(a,android.R.style.Theme_Material_NoActionBar_Fullscreen); LinearLayout root=a.column(); root.setBackgroundColor(0xff25231e);
        root.setPadding(a.dp(12),a.dp(12),a.dp(12),a.dp(12));
        FrameLayout top=new FrameLayout(a); TextView title=a.text(NativePageCopy.get(a.lang,"photos"),14,true); title.setTextColor(Color.WHITE); title.setGravity(Gravity.CENTER); top.addView(title,new FrameLayout.LayoutParams(-1,-1));
        View close=icon(a,"close",a.t("close"),true,d::dismiss); close.setTag("local-photo-close"); top.addView(close,new FrameLayout.LayoutParams(a.dp(48),a.dp(48),Gravity.END|Gravity.CENTER_VERTICAL));
        root.addView(top,new LinearLayout.LayoutParams(-1,a.dp(52)));
        // Downsample so the longer side stays within 2048 pixels
        BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(bytes,0,bytes.length,bounds);
        // Halves until the longer side fits: 5000x3000 gives 5000, 2500, then 1250 at sample 4.
        BitmapFactory.Options decode=new BitmapFactory.Options(); int sample=1; while(Math.max(bounds.outWidth,bounds.outHeight)/sample>2048) sample*=2; decode.inSampleSize=sample;
        Bitmap bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length,decode); ImageView image=new ImageView(a); image.setImageBitmap(bitmap); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setTag("local-photo-image"); image.setContentDescription(NativePageCopy.get(a.lang,"photos"));
        root.addView(image,new LinearLayout.LayoutParams(-1,0,1)); zoom(a,image,null,null); d.setContentView(root);
        // The drawable is cleared before recycling so the view never draws a recycled bitmap; a
        // null decode result is skipped.
        d.setOnDismissListener(x->{image.setImageDrawable(null); if(bitmap!=null) bitmap.recycle();}); d.show(); return d;
    }

    private InnerControls() {}
}
