/*
 * Builds a product photo gallery with three parts: a hero frame with arrows, a counter and an open
 * button; a thumbnail strip; and a status line. A fullscreen dialog viewer opens from the gallery.
 * Each attach to a window starts a single-thread executor and fetches fresh listing data off the
 * main thread. Results return through h.ui into apply, which rebuilds the URL list and calls show.
 * A generation counter makes pending results be dropped after a detach, a price event or a newer
 * request, and refreshBusy stops overlapping fetches. The viewer keeps its own copy of the URLs,
 * which apply re-syncs when the list changes, and each viewer draw moves the inline gallery to the
 * same index.
 */
package com.garneria.mobile.beta;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProductGallery{
    /**
     * Callbacks around a refresh: loading before the request, then ready or failed with its
     * outcome. priceChanged defaults to a no-op. While an observer is set, the gallery keeps its
     * own status line hidden.
     */
    interface Observer{void loading();void ready(JSONObject item);void failed(Exception error);default void priceChanged(JSONObject item){}}
    final MainActivity h;
    final LinearLayout view;
    final FrameLayout frame;
    final TextView count;
    final HorizontalScrollView strip;
    final LinearLayout thumbs;
    final TextView status;
    /**
     * Holds at most eight distinct image URLs in listing order, or the single fallback image. It
     * is empty when the product is inactive or no entry passes NativeApi.publicUrl.
     */
    final ArrayList<String> urls=new ArrayList<>();
    /**
     * Index into urls, clamped by show; it is 0 when urls is empty.
     */
    private int selected;
    // Bumped whenever a pending refresh result must be ignored.
    private int generation;
    /**
     * Created on each attach and shut down on detach, so it is null before the first attach.
     */
    private ExecutorService io;
    /**
     * True until the first attach and again after each detach; background results, price events
     * and open all check it before acting.
     */
    private boolean closed=true;
    /**
     * Set while a fetch is pending, and cleared by its result, by a detach or by a price event.
     */
    private boolean refreshBusy;
    private final String language;
    private final String id;
    private final Observer observer;
    private final boolean readable;
    private Dialog dialog;
    private FullViewer viewer;
    ProductGallery(MainActivity owner,JSONObject product){this(owner,product,null);}
    ProductGallery(MainActivity owner,JSONObject product,Observer watcher){
        h=owner;language=owner.lang;id=product.optString("platform_listing");observer=watcher;
        // The id must be exactly 32 lowercase hex characters, so a 31-character or uppercase id
        // fails, and the product must be neither a reference nor inactive. The value is fixed
        // here, so later data passed to apply never changes it.
        readable=id.matches("[a-f0-9]{32}")&&!product.optString("kind").equals("reference")&&!ListingActions.inactive(product);
        view=owner.column();view.setPadding(0,0,0,owner.dp(12));view.setTag("product-gallery");
        // A swipe moves by the given direction but clamps instead of wrapping. With 3 photos and
        // selected 2, a swipe of +1 gives min(2, 3) = 2 and stays on the last photo.
        frame=new PhotoSwipeFrame(owner,direction->{if(!urls.isEmpty())show(Math.max(0,Math.min(urls.size()-1,selected+direction)));});frame.setBackground(CommerceUi.surface(owner,0xffffffff,10,true));frame.setClipToOutline(true);view.addView(frame,new LinearLayout.LayoutParams(-1,owner.dp(200)));
        count=owner.text("",10,true);count.setTextColor(0xff211f24);count.setGravity(17);count.setPadding(owner.dp(9),owner.dp(4),owner.dp(9),owner.dp(4));count.setBackground(CommerceUi.surface(owner,0xf5ffffff,14,true));count.setTag("product-gallery-count");count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        strip=new HorizontalScrollView(owner);strip.setHorizontalScrollBarEnabled(false);strip.setPadding(0,owner.dp(9),0,0);strip.setClipToPadding(false);thumbs=new LinearLayout(owner);strip.addView(thumbs);view.addView(strip);
        status=owner.text("",12,false);status.setTextColor(0xff66636e);status.setPadding(owner.dp(8),owner.dp(6),owner.dp(8),0);status.setTag("product-gallery-status");status.setVisibility(View.GONE);view.addView(status);
        // Fills the gallery from the passed product right away, so photos appear before any
        // network result.
        apply(product);
        view.addOnLayoutChangeListener((same,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{
            int width=right-left;
            // Runs on every layout with a positive width, so the frame height follows the current
            // width and font scale.
            if(width>0){sizeFrame(width);count.setTextSize(10);status.setTextSize(12);if(viewer!=null)viewer.position.setTextSize(14);}
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
            // Acts only on the move from closed to open, so a repeated attach callback never
            // creates a second executor. A new executor is needed each time because the detach
            // handler shuts the old one down.
            @Override public void onViewAttachedToWindow(View self){if(closed){closed=false;if(readable){io=Executors.newSingleThreadExecutor();refresh();}}}
            // Bumping generation makes any pending result be ignored, and shutdownNow interrupts
            // the running fetch. Clearing refreshBusy lets the next attach start a refresh.
            @Override public void onViewDetachedFromWindow(View self){closed=true;refreshBusy=false;generation++;if(io!=null)io.shutdownNow();if(dialog!=null)dialog.dismiss();}
        });
    }
    boolean canRead(){return readable;}
    /**
     * Applies only to this listing and only with an observer while open. It drops any pending
     * refresh result and frees refreshBusy, so a later retry can run.
     */
    void priceChanged(JSONObject item){if(!closed&&observer!=null&&id.equals(item.optString("listing_id"))){generation++;refreshBusy=false;observer.priceChanged(item);}}
    /**
     * Same guard as priceChanged, but it reports the unconfirmed change to the observer as a
     * failure.
     */
    void priceUncertain(String listingId){if(!closed&&observer!=null&&id.equals(listingId)){generation++;refreshBusy=false;observer.failed(new IOException("Unconfirmed owner price change"));}}
    /**
     * The height is width × 0.7 clamped to [dp(184), dp(260)], or width × 0.62 clamped to
     * [dp(164), dp(220)] when fontScale exceeds 1.3. An empty gallery is always dp(144). A width
     * of 300 gives 210 before clamping.
     */
    private void sizeFrame(int width){
        // Before the first layout the view width is 0, so the display width minus dp(32) stands in
        // for it.
        if(width<=0)width=h.getResources().getDisplayMetrics().widthPixels-h.dp(32);
        boolean accessible=h.getResources().getConfiguration().fontScale>1.3f;
        int height=urls.isEmpty()?h.dp(144):Math.max(h.dp(accessible?164:184),Math.min(h.dp(accessible?220:260),Math.round(width*(accessible?.62f:.7f))));
        // Setting layout params triggers another layout, which calls this method again through the
        // layout listener. Writing only on a real change stops that loop.
        if(frame.getLayoutParams().height!=height){
            ViewGroup.LayoutParams params=frame.getLayoutParams();params.height=height;frame.setLayoutParams(params);
        }
    }
    /**
     * The same guards as refresh apply, so a retry while closed, unreadable or busy does nothing.
     */
    void retry(){refresh();}
    private String previous(){return DetailCopy.choose(language,"上一张照片","上一張照片","Previous photo","Foto anterior","Photo précédente","Vorheriges Foto");}
    private String next(){return DetailCopy.choose(language,"下一张照片","下一張照片","Next photo","Foto siguiente","Photo suivante","Nächstes Foto");}
    /**
     * The active tile gets a 2-unit accent stroke at full opacity, and the others get a 1-unit
     * stroke at 0.78 alpha. Fullscreen tiles use the dark palette.
     */
    private void decorate(View tile,boolean active,boolean fullscreen){
        GradientDrawable quiet=ShopStyle.bg(h,fullscreen?0xff242722:0xffffffff,7);
        quiet.setStroke(h.dp(active?2:1),active?(fullscreen?0xffffd326:0xffa47d17):(fullscreen?0xff42463f:0xffe4e5ec));
        tile.setBackground(quiet);tile.setSelected(active);tile.setAlpha(active?1f:.78f);
    }
    private FrameLayout thumbnail(String source,int index,boolean fullscreen,Runnable open){
        FrameLayout mount=new FrameLayout(h);mount.setPadding(h.dp(3),h.dp(3),h.dp(3),h.dp(3));mount.setClipToOutline(true);
        // The image is hidden from accessibility so the focusable mount alone announces the
        // one-based "photo n of total" label.
        ImageView tile=h.productImage(source,180);tile.setScaleType(ImageView.ScaleType.FIT_CENTER);tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mount.addView(tile,new FrameLayout.LayoutParams(-1,-1));mount.setFocusable(true);mount.setContentDescription(DetailExperienceCopy.photo(language,index+1,urls.size()));mount.setOnClickListener(gesture->open.run());decorate(mount,false,fullscreen);return mount;
    }
    private void apply(JSONObject product){
        // Remembers the URL on screen, so the selection follows that photo across a reload even if
        // its position changes.
        String current=urls.isEmpty()?"":urls.get(Math.min(selected,urls.size()-1));
        // A LinkedHashSet drops duplicates and keeps first-seen order.
        LinkedHashSet<String> resolved=new LinkedHashSet<>();
        if(!ListingActions.inactive(product)){
            JSONArray listed=product.optJSONArray("images");
            // Only the first eight entries are read, and entries that fail publicUrl are skipped.
            // Eight raw entries can yield fewer URLs: [a, a, b] becomes [a, b].
            for(int i=0;listed!=null&&i<Math.min(8,listed.length());i++){String image=listed.optString(i);if(NativeApi.publicUrl(image))resolved.add(image);}
            if(resolved.isEmpty()&&NativeApi.publicUrl(product.optString("image")))resolved.add(product.optString("image"));
        }
        // Compares the ordered lists before urls is overwritten. The result only decides whether
        // an open viewer needs a sync.
        boolean unchanged=urls.equals(new ArrayList<>(resolved));
        // indexOf returns -1 when the old photo is gone, which max turns into 0. If b was at index
        // 1 and the new list is [c, b], selected stays 1.
        urls.clear();urls.addAll(resolved);selected=Math.max(0,urls.indexOf(current));
        thumbs.removeAllViews();
        // Thumbnails are rebuilt from scratch, so their tags and click indexes always match the
        // new list.
        for(int i=0;i<urls.size();i++){final int index=i;FrameLayout tile=thumbnail(urls.get(i),i,false,()->show(index));tile.setTag("product-thumb-"+i);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(h.dp(48),h.dp(48));params.rightMargin=h.dp(6);thumbs.addView(tile,params);}
        strip.setVisibility(urls.size()>1?View.VISIBLE:View.GONE);
        sizeFrame(view.getWidth());
        show(selected);
        // Re-syncs an open viewer only when the photo list actually changed.
        if(viewer!=null&&viewer.isShowing()&&!unchanged)viewer.sync();
    }
    private void show(int index){
        // removeAllViews also detaches count, so every show re-adds the hero, arrows, count and
        // open button from scratch.
        selected=urls.isEmpty()?0:Math.max(0,Math.min(index,urls.size()-1));frame.removeAllViews();
        ImageView image=h.productImage(urls.isEmpty()?"":urls.get(selected),900);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setTag("product-gallery-hero");
        image.setContentDescription(DetailExperienceCopy.t(language,"full")+" · "+DetailExperienceCopy.photo(language,selected+1,urls.size()));
        // With no photos, the hero carries the empty-photos text, is skipped by accessibility and
        // has no click handler.
        if(urls.isEmpty()){image.setContentDescription(DetailExperienceCopy.t(language,"emptyPhotos"));image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);if(image instanceof ContentImageView)((ContentImageView)image).missing(DetailExperienceCopy.t(language,"emptyPhotos"));}
        else{image.setOnClickListener(view->open(selected));}
        frame.addView(image,new FrameLayout.LayoutParams(-1,-1));
        if(urls.size()>1){
            // Inline arrows stop at the ends instead of wrapping. They are disabled and dimmed
            // there, and show clamps any stray index.
            View previousControl=InnerControls.icon(h,"back",previous(),false,()->show(selected-1));View nextControl=InnerControls.icon(h,"chevron",next(),false,()->show(selected+1));previousControl.setTag("product-gallery-previous");nextControl.setTag("product-gallery-next");previousControl.setEnabled(selected>0);nextControl.setEnabled(selected<urls.size()-1);
            previousControl.setBackground(CommerceUi.surface(h,0xe6ffffff,24,false));nextControl.setBackground(CommerceUi.surface(h,0xe6ffffff,24,false));for(View control:new View[]{previousControl,nextControl})control.setForeground(new RippleDrawable(ColorStateList.valueOf(0x18000000),null,CommerceUi.surface(h,0xffffffff,24,false)));previousControl.setAlpha(selected>0?.92f:.35f);nextControl.setAlpha(selected<urls.size()-1?.92f:.35f);
            FrameLayout.LayoutParams backParams=new FrameLayout.LayoutParams(h.dp(48),h.dp(48),Gravity.START|Gravity.CENTER_VERTICAL);backParams.leftMargin=h.dp(6);frame.addView(previousControl,backParams);
            FrameLayout.LayoutParams nextParams=new FrameLayout.LayoutParams(h.dp(48),h.dp(48),Gravity.END|Gravity.CENTER_VERTICAL);nextParams.rightMargin=h.dp(6);frame.addView(nextControl,nextParams);
        }
        // Locale.ROOT keeps the digits Western in every language, for example "2 / 5".
        count.setText(urls.isEmpty()?DetailExperienceCopy.t(language,"emptyPhotos"):String.format(Locale.ROOT,"%d / %d",selected+1,urls.size()));
        count.setContentDescription(urls.isEmpty()?DetailExperienceCopy.t(language,"emptyPhotos"):DetailExperienceCopy.photo(language,selected+1,urls.size()));
        count.setVisibility(urls.isEmpty()?View.GONE:View.VISIBLE);
        FrameLayout.LayoutParams countParams=new FrameLayout.LayoutParams(-2,-2,Gravity.END|Gravity.BOTTOM);countParams.rightMargin=h.dp(12);countParams.bottomMargin=h.dp(12);frame.addView(count,countParams);
        if(!urls.isEmpty()){
            View openAction=CommerceUi.icon(h,"gallery",DetailExperienceCopy.t(language,"full"),()->open(selected));openAction.setTag("product-gallery-open");FrameLayout.LayoutParams openParams=new FrameLayout.LayoutParams(h.dp(48),h.dp(48),Gravity.START|Gravity.BOTTOM);openParams.leftMargin=h.dp(10);openParams.bottomMargin=h.dp(10);frame.addView(openAction,openParams);
        }
        for(int i=0;i<thumbs.getChildCount();i++)decorate(thumbs.getChildAt(i),i==selected,false);
        // Thumbnail left positions are valid only after layout, so the scroll is posted. It keeps
        // the active tile about dp(80) from the strip's left edge.
        strip.post(()->{View active=thumbs.getChildAt(selected);if(active!=null)strip.smoothScrollTo(Math.max(0,active.getLeft()-h.dp(80)),0);});
    }
    /**
     * Does nothing while closed or detached. Otherwise it retries image loads inside the gallery
     * and then refetches if the listing is readable.
     */
    void reconnect(){if(closed||!view.isAttachedToWindow())return;h.retryVisibleImages(view);if(readable)refresh();}
    private void refresh(){
        // The request token is the new generation. Any later bump by detach, a price event or
        // another refresh turns this request's result into a no-op.
        if(closed||!readable||refreshBusy||io==null||io.isShutdown())return;refreshBusy=true;status.setText(DetailExperienceCopy.t(language,"updating"));status.setVisibility(observer==null?View.VISIBLE:View.GONE);status.setOnClickListener(null);if(observer!=null)observer.loading();final int request=++generation;
        io.execute(()->{
            // The network call runs on the io thread, and its result is applied on the UI thread
            // only if the gallery is open and the token still matches.
            try{JSONObject fresh=new NativeApi().platformItem(id,language);h.ui(()->{if(closed||request!=generation)return;refreshBusy=false;apply(fresh);status.setText("");status.setVisibility(View.GONE);if(observer!=null)observer.ready(fresh);});}
            catch(Exception error){h.ui(()->{if(closed||request!=generation)return;refreshBusy=false;if(error instanceof NativeApi.Rejected)apply(new JSONObject());status.setText(DetailExperienceCopy.t(language,error instanceof NativeApi.Rejected?"unavailable":"saved"));status.setMinimumHeight(h.dp(48));status.setVisibility(observer==null?View.VISIBLE:View.GONE);status.setOnClickListener(ignored->refresh());if(observer!=null)observer.failed(error);});}
        });
    }
    private void open(int index){
        if(closed||urls.isEmpty())return;
        // The old dialog's dismiss listener runs later. Its viewer == this check keeps it from
        // clearing the new viewer assigned below.
        if(dialog!=null)dialog.dismiss();
        viewer=new FullViewer(index);dialog=viewer;viewer.show();
    }
    /**
     * Fullscreen viewer with its own URL copy and index at. Each draw also moves the inline
     * gallery to the same index.
     */
    private final class FullViewer extends Dialog{
        final LinearLayout root;
        final FrameLayout stage;
        final HorizontalScrollView film;
        final LinearLayout tiles;
        final TextView position;
        int at;
        final ArrayList<String> fullUrls=new ArrayList<>();
        FullViewer(int start){
            super(h,android.R.style.Theme_Material_NoActionBar_Fullscreen);at=start;fullUrls.addAll(urls);root=h.column();root.setBackgroundColor(0xff25231e);root.setPadding(h.dp(8),h.dp(10),h.dp(8),h.dp(12));root.setTag("gallery-full-root");root.setOnApplyWindowInsetsListener((panel,edges)->{
                // On API 30 and above, the padding uses system bar and display cutout insets.
                // Older versions use the system window insets. The base padding is added to them
                // either way.
                int left,top,right,bottom;if(Build.VERSION.SDK_INT>=30){Insets insets=edges.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());left=insets.left;top=insets.top;right=insets.right;bottom=insets.bottom;}else{left=edges.getSystemWindowInsetLeft();top=edges.getSystemWindowInsetTop();right=edges.getSystemWindowInsetRight();bottom=edges.getSystemWindowInsetBottom();}
                root.setPadding(h.dp(8)+left,h.dp(10)+top,h.dp(8)+right,h.dp(12)+bottom);return edges;
            });
            // The dp(52) side margins keep the counter clear of the 48-unit retry and close
            // buttons placed on each side of the bar.
            FrameLayout bar=new FrameLayout(h);position=h.text("",14,true);position.setTextColor(0xffffffff);position.setGravity(17);position.setTag("gallery-full-count");position.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);FrameLayout.LayoutParams positionParams=new FrameLayout.LayoutParams(-1,-1);positionParams.leftMargin=h.dp(52);positionParams.rightMargin=h.dp(52);bar.addView(position,positionParams);root.addView(bar,new LinearLayout.LayoutParams(-1,h.dp(52)));
            stage=new FrameLayout(h);stage.setTag("gallery-full-stage");root.addView(stage,new LinearLayout.LayoutParams(-1,0,1));
            film=new HorizontalScrollView(h);film.setTag("gallery-full-thumbnails");film.setHorizontalScrollBarEnabled(false);film.setClipToPadding(false);film.setPadding(h.dp(8),h.dp(12),h.dp(8),h.dp(4));tiles=new LinearLayout(h);film.addView(tiles);root.addView(film,new LinearLayout.LayoutParams(-1,-2));
            // Retry redraws the current image and does not refetch the listing.
            View retry=InnerControls.icon(h,"refresh",h.t("retry"),true,this::draw);retry.setTag("gallery-retry");bar.addView(retry,new FrameLayout.LayoutParams(h.dp(48),h.dp(48),Gravity.START|Gravity.CENTER_VERTICAL));
            View close=InnerControls.icon(h,"close",h.t("close"),true,this::dismiss);close.setTag("gallery-close");bar.addView(close,new FrameLayout.LayoutParams(h.dp(48),h.dp(48),Gravity.END|Gravity.CENTER_VERTICAL));
            // rebuild must run before draw, because draw decorates the tiles that rebuild creates.
            // Requesting insets on show applies the padding once the window exists.
            setOnDismissListener(gone->{if(viewer==this){viewer=null;dialog=null;}});setOnShowListener(open->root.requestApplyInsets());setContentView(root);rebuild();draw();
        }
        void sync(){
            // An emptied list closes the viewer instead of leaving it with nothing to draw.
            if(urls.isEmpty()){dismiss();return;}
            // Follows the same URL into the new list. If that URL is gone, the old index is
            // clamped: at 4 with a new list of 3 gives at 2.
            String current=fullUrls.isEmpty()?"":fullUrls.get(Math.min(at,fullUrls.size()-1));fullUrls.clear();fullUrls.addAll(urls);int found=fullUrls.indexOf(current);at=found<0?Math.min(at,fullUrls.size()-1):found;rebuild();draw();
        }
        void rebuild(){
            tiles.removeAllViews();film.setVisibility(fullUrls.size()>1?View.VISIBLE:View.GONE);
            for(int i=0;i<fullUrls.size();i++){
                final int index=i;FrameLayout tile=thumbnail(fullUrls.get(i),i,true,()->{at=index;draw();});tile.setTag("gallery-full-thumb-"+i);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(h.dp(58),h.dp(58));params.rightMargin=h.dp(8);tiles.addView(tile,params);
            }
        }
        // Wraps around at both ends.
        void step(int direction){if(fullUrls.isEmpty())return;at=(at+direction+fullUrls.size())%fullUrls.size();draw();}
        void draw(){
            // Skips drawing once the gallery has detached or there is nothing to show.
            if(closed||fullUrls.isEmpty())return;
            stage.removeAllViews();position.setText((at+1)+" / "+fullUrls.size());position.setContentDescription(DetailExperienceCopy.photo(language,at+1,fullUrls.size()));
            // Swipes on the zoomable image go through step, which wraps around like the arrows.
            ImageView image=h.productImage(fullUrls.get(at),1200);image.setBackgroundColor(0xff25231e);image.setTag("gallery-full-image");image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setContentDescription(DetailExperienceCopy.photo(language,at+1,fullUrls.size()));stage.addView(image,new FrameLayout.LayoutParams(-1,-1));InnerControls.zoom(h,image,()->step(-1),()->step(1));
            if(fullUrls.size()>1){
                View backControl=InnerControls.icon(h,"back",previous(),true,()->step(-1));View nextControl=InnerControls.icon(h,"chevron",next(),true,()->step(1));backControl.setTag("gallery-previous");nextControl.setTag("gallery-next");FrameLayout.LayoutParams backParams=new FrameLayout.LayoutParams(h.dp(48),h.dp(48),Gravity.START|Gravity.CENTER_VERTICAL);backParams.leftMargin=h.dp(4);stage.addView(backControl,backParams);FrameLayout.LayoutParams nextParams=new FrameLayout.LayoutParams(h.dp(48),h.dp(48),Gravity.END|Gravity.CENTER_VERTICAL);nextParams.rightMargin=h.dp(4);stage.addView(nextControl,nextParams);
            }
            for(int i=0;i<tiles.getChildCount();i++)decorate(tiles.getChildAt(i),i==at,true);
            // Also calls the outer show(at), which clamps to urls, so the inline hero matches
            // after the viewer closes.
            film.post(()->{View active=tiles.getChildAt(at);if(active!=null)film.smoothScrollTo(Math.max(0,active.getLeft()-h.dp(80)),0);});ProductGallery.this.show(at);
        }
    }
}
