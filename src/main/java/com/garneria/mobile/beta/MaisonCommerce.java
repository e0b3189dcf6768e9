/*
 * Builds the storefront home screen from the activity's product feed and supplies widgets that
 * other shop screens reuse. inventory keeps the feed products the shop design accepts that have an
 * image, and puts listings first. home takes one cover product from that list for a hero card,
 * then uses afterCover to drop the cover and any duplicates (matched by productKey) before filling
 * the grids. Between the search field, the category rail, the brand rail, the service tiles and
 * the grids, the page's vertical rhythm comes from gap margins. The custom views draw brand
 * wordmarks, a seal and empty-state art on a Canvas.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class MaisonCommerce {
    private MaisonCommerce(){}
    /**
     * Returns one of six translations, chosen by DetailCopy.choose from the activity's language.
     * Call sites pass Chinese in two scripts, then English, Spanish, French and German, in that
     * order, so arguments must keep this position order.
     */
    static String c(MainActivity a,String s,String t,String e,String es,String fr,String de){return DetailCopy.choose(a.lang,s,t,e,es,fr,de);}
    /**
     * Adds v full-width with wrapped height and a top margin of b dp. All vertical spacing on
     * these pages comes from the child's margin rather than from spacer views.
     */
    static void gap(MainActivity a,LinearLayout r,View v,int b){
        LinearLayout.LayoutParams x=new LinearLayout.LayoutParams(-1,-2);
        x.topMargin=a.dp(b);r.addView(v,x);
    }
    /**
     * Rebuilt from a.feed on every call, so home and brands each walk the whole product array
     * again.
     */
    static List<JSONObject> inventory(MainActivity a){
        List<JSONObject> result=new ArrayList<>();
        JSONArray all=a.feed.optJSONArray("products");
        // The null check sits in the loop condition, so a feed without a "products" array yields
        // an empty list instead of failing.
        for(int index=0;all!=null&&index<all.length();index++){
            JSONObject value=all.optJSONObject(index);
            // A product needs both the shop design's approval and a non-empty "image" value.
            // Imageless items never reach any grid, hero or brand rail built from this list.
            if(a.design().eligible(value)&&!value.optString("image").isEmpty())result.add(value);
        }
        // Listings come before every other kind.
        result.sort(Comparator.comparingInt(
            product->"listing".equals(product.optString("kind"))?0:1));
        // List.sort is stable, so listings keep their feed order among themselves, and so do the
        // other kinds after them.
        return result;
    }
    static View home(MainActivity a){
        LinearLayout root=a.column();root.setTag("shop-home");
        ShopDesign design=a.design();
        EditText search=a.publicSearch();
        // The field cannot take focus, so tapping it opens no keyboard. It only acts as a button
        // that opens the full catalog with an empty query.
        search.setTag("home-search");search.setFocusable(false);
        search.setHint(a.messengerText("search"));
        search.setCompoundDrawables(new MaisonUi.IconDrawable(a,"search",
            0xff66636e),null,null,null);
        search.setCompoundDrawablePadding(a.dp(10));
        search.setPadding(a.dp(15),a.dp(10),a.dp(15),
            a.dp(10));
        CommerceUi.search(a,search);search.setTextSize(14);
        search.setOnClickListener(v->a.marketCatalog(""));root.addView(search,
            new LinearLayout.LayoutParams(-1,-2));
        HorizontalScrollView scroll=new HorizontalScrollView(a);scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);scroll.setTag("home-category-rail");
        LinearLayout categories=new LinearLayout(a);
        // The six ids drive everything per tile: the "category_"+id translation key, the tone and
        // icon, the view tag, and the id passed to marketCategory.
        for(String id:new String[]{"bags","watches","jewelry","shoes","clothing","accessories"}){
            LinearLayout category=a.column();category.setGravity(Gravity.CENTER);
            category.setPadding(a.dp(4),a.dp(11),a.dp(4),a.dp(11));
            category.setMinimumHeight(a.dp(64));category.setTag("category-"+id);
            category.setContentDescription(a.t("category_"+id));
            category.setFocusable(true);
            // The white rounded shape serves as the ripple's content layer, so the press highlight
            // is drawn over that rounded tile.
            category.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x26e1b323),null,MaisonUi.shape(a,Color.WHITE,10,false)));
            FrameLayout iconWell=new FrameLayout(a);
            iconWell.setBackground(MaisonUi.shape(a,BrandPalette.softFor(
                BrandPalette.toneFor(id)),15,false));
            ShopStyle.Icon icon=new ShopStyle.Icon(a,id,BrandPalette.toneFor(id));
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            iconWell.addView(icon,new FrameLayout.LayoutParams(a.dp(25),
                a.dp(25),Gravity.CENTER));
            category.addView(iconWell,new LinearLayout.LayoutParams(a.dp(46),
                a.dp(46)));
            TextView label=a.text(a.t("category_"+id),11,false);
            label.setSingleLine(true);label.setEllipsize(null);label.setGravity(Gravity.CENTER);
            label.setTextColor(0xff211f24);
            LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(
                -1,-2);
            labelParams.topMargin=a.dp(5);
            category.addView(label,labelParams);
            category.setOnClickListener(v->a.marketCategory(id));
            // Labels are single-line and never ellipsized, so each tile must be wide enough to
            // show its whole label. The minimum width is raised when the system font scale exceeds
            // 1.3.
            int minimumWidth=a.getResources().getConfiguration().fontScale>1.3f
                ? a.dp(96):a.dp(68);
            int measured=(int)Math.ceil(label.getPaint().measureText(label.getText().toString()));
            // Width is the measured label plus dp(16) for side padding, or the minimum if that is
            // larger. A long translation widens its tile, and the rail then scrolls horizontally.
            int width=Math.max(minimumWidth,measured+a.dp(16));
            LinearLayout.LayoutParams tile=new LinearLayout.LayoutParams(
                width,-2);
            tile.rightMargin=a.dp(3);categories.addView(category,tile);
        }
        scroll.addView(categories);gap(a,root,scroll,6);
        List<JSONObject> products=inventory(a);
        // The cover is the first bags product in inventory order (listings first). If none
        // matches, the first product of any category is used instead.
        JSONObject cover=products.stream().filter(product->ShopDesign
            .categoryMatches(product,"bags")).findFirst().orElse(null);
        if(cover==null&&!products.isEmpty())cover=products.get(0);
        // An empty inventory leaves no cover, so the hero card is skipped entirely.
        if(cover!=null)gap(a,root,hero(a,cover),12);
        // brands returns null when no product carries a usable brand, so the rail is omitted.
        // Tapping a brand passes that brand's feed spelling to marketCatalog.
        View brandRail=MaisonCommerce.brands(a,"",a::marketCatalog);
        if(brandRail!=null)gap(a,root,brandRail,13);
        // A two-column grid whose second argument grows at font scales above 1.3, mirroring the
        // hero layout.
        AtelierUi.Grid entries=new AtelierUi.Grid(a,2,
            a.getResources().getConfiguration().fontScale>1.3f?220:130,9,false);
        // The "camera" icon is what makes miniService draw this tile in its dark primary style.
        // The consign tile below gets the light style.
        entries.cell(miniService(a,c(a,"会员免费分析","會員免費分析",
            "Member photo analysis","Análisis para miembros","Analyse membre",
            "Fotoanalyse"),c(a,"30张照片 · 完整报告","30張照片 · 完整報告",
            "30 photos · full report","30 fotos e informe",
            "30 photos et rapport","30 Fotos und Bericht"),
            "camera","home-analysis",a::showAi));
        entries.cell(miniService(a,c(a,"让好物流转","讓好物流轉",
            "Sell with GARNERIA","Vende con GARNERIA","Vendre avec GARNERIA",
            "Mit GARNERIA verkaufen"),c(a,"提交商品 · 跟进审核",
            "提交商品 · 跟進審核","Submit · review · progress","Enviar y seguir",
            "Déposer et suivre","Einreichen und verfolgen"),"sell",
            "platform-consign",()->a.memberApplication("sell")));
        gap(a,root,entries,15);
        gap(a,root,MaisonCommerce.section(a,
            c(a,"为你甄选","為你甄選","Considered finds",
                "Piezas seleccionadas","Notre sélection","Für Sie ausgewählt"),
            ()->a.marketCatalog("")),18);
        // The hero product is excluded here so it does not appear again in the grids below.
        List<JSONObject> remaining=MaisonCommerce.afterCover(products,cover);
        design.grid(root,remaining,4);
        gap(a,root,CircleEditorial.teaser(a),18);
        gap(a,root,MaisonCommerce.service(a,PremiumCopy.t(a.lang,
            "headline"),PremiumCopy.t(a.lang,"circleHint"),"circle",
            "home-community",a::openCircle),14);
        // A second section is added only when more than four products remain. Its grid receives
        // entries from index 4 to the end.
        if(remaining.size()>4){gap(a,root,MaisonCommerce.section(a,
            c(a,"继续发现","繼續發現","More to discover",
                "Sigue descubriendo","Poursuivez la découverte","Weiter entdecken"),
            ()->a.marketCatalog("")),18);design.grid(root,remaining.subList(4,remaining.size()),4);}
        gap(a,root,MaisonCommerce.operator(a),22);
        return a.scroll(root);
    }
    /**
     * Lays the card out as two grid cells: copy on the left, the product image on the right. The
     * whole card opens the product page.
     */
    static View hero(MainActivity a,JSONObject product){
        LinearLayout container=a.column();container.setTag("shop-hero");
        container.setBackground(MaisonUi.shape(a,0xffffd326,20,false));
        container.setPadding(a.dp(19),a.dp(20),a.dp(15),a.dp(18));
        AtelierUi.Grid layout=new AtelierUi.Grid(a,2,
            a.getResources().getConfiguration().fontScale>1.3f?225:125,12,false);
        LinearLayout copy=a.column();
        TextView kicker=MaisonUi.eyebrow(a,c(a,"本期甄选","本期甄選",
            "THE GARNERIA EDIT","LA SELECCIÓN","NOTRE SÉLECTION","UNSERE AUSWAHL"));
        kicker.setTextSize(9);kicker.setTextColor(0xff211f24);copy.addView(kicker);
        TextView headline=a.text(c(a,"经典，\n不止一季。","經典，\n不止一季。",
            "Good style.\nAnother chapter.","Más estilo.\nOtra historia.",
            "Du style.\nUne autre histoire.","Guter Stil.\nEin neues Kapitel."),
            25,true);
        headline.setTextColor(0xff211f24);headline.setTag("home-hero-title");
        gap(a,copy,headline,13);
        TextView brandLine=a.text(MaisonCommerce.brandLabel(
            product.optString("brand")),10,true);
        brandLine.setTextColor(0xff211f24);
        brandLine.setLetterSpacing(.04f);gap(a,copy,brandLine,15);
        // A product without an amount shows the localized "quote" text. Price binding through
        // DisplayMoney happens only when an amount exists.
        String displayedMoney=product.optString("amount");
        TextView money=a.text(displayedMoney.isEmpty()?RefinedCopy.t(a.lang,
            "quote"):a.shopMoney(product.optString("currency"),
            product.optString("amount")),14,true);
        if(!displayedMoney.isEmpty())DisplayMoney.bind(a,money,
            product.optString("currency"),product.optString("amount"));
        gap(a,copy,money,7);
        LinearLayout cta=new LinearLayout(a);cta.setGravity(Gravity.CENTER_VERTICAL);
        cta.addView(a.text(c(a,"发现这件好物","發現這件好物","Explore this piece",
            "Descubrir esta pieza","Découvrir cette pièce","Dieses Stück entdecken"),10,true),
            new LinearLayout.LayoutParams(0,-2,1));
        cta.addView(new ShopStyle.Icon(a,"arrow",0xff211f24),new LinearLayout.LayoutParams(
            a.dp(17),a.dp(17)));cta.setPadding(0,a.dp(11),0,0);
        copy.addView(cta);layout.cell(copy);
        FrameLayout frame=new FrameLayout(a);
        frame.setBackground(MaisonUi.shape(a,Color.WHITE,16,false));
        // Clipping to the outline keeps the padded image inside the frame's rounded white
        // background.
        frame.setClipToOutline(true);
        // The image is centred with FIT_CENTER and 10 dp padding, so the whole product stays
        // visible inside the frame.
        ImageView imageView=a.image(product.optString("image"),420);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setPadding(a.dp(10),a.dp(10),a.dp(10),
            a.dp(10));
        imageView.setContentDescription(ProductPresentation.title(product));
        AdaptiveUi.Media mediaFrame=new AdaptiveUi.Media(a,1,146);
        mediaFrame.addView(imageView,new FrameLayout.LayoutParams(-1,-1));
        frame.addView(mediaFrame,new FrameLayout.LayoutParams(-1,-2));
        layout.cell(frame);container.addView(layout);container.setFocusable(true);
        container.setContentDescription(ProductPresentation.title(product));
        container.setOnClickListener(v->a.product(product));return container;
    }
    /**
     * Closes the home page with the company lockup, an operator line, and a tappable link to the
     * identity and standards screen.
     */
    static View operator(MainActivity a){
        LinearLayout box=a.column();
        box.setTag("home-platform-operator");
        box.setPadding(a.dp(4),a.dp(16),a.dp(4),
            a.dp(18));
        box.addView(CompanyIdentity.lockup(a));
        TextView triplet=a.text(c(a,
            "由示例商行运营 · 香港",
            "由示例商行營運 · 香港",
            "Operated by Example Trading Co. · Hong Kong",
            "Operado por Example Trading Co. · Hong Kong",
            "Exploité par Example Trading Co. · Hong Kong",
            "Betrieben von Example Trading Co. · Hongkong"),10,
            false);
        triplet.setTextColor(0xff66636e);
        gap(a,box,triplet,7);
        TextView trust=a.text(c(a,"品牌、成色与服务标准  →",
            "品牌、成色與服務標準  →","Our identity & standards  →",
            "Identidad y estándares  →","Identité et standards  →",
            "Identität & Standards  →"),11,true);
        trust.setPadding(0,a.dp(12),0,a.dp(12));
        // The 48 dp minimum height keeps the text-only link at the usual Android touch-target
        // size.
        trust.setMinimumHeight(a.dp(48));trust.setFocusable(true);
        trust.setOnClickListener(v->CompanyIdentity.show(a));
        box.addView(trust);
        return box;
    }
    static String brandKey(String raw){
        return BrandPresentation.key(raw);
    }
    static String brandLabel(String raw){
        return BrandPresentation.label(raw);
    }
    /**
     * Returns products in their given order with the cover removed and later duplicates dropped.
     * Duplicates are matched by productKey rather than by object identity.
     */
    static List<JSONObject> afterCover(List<JSONObject> products,
        JSONObject cover){
        List<JSONObject> result=new ArrayList<>();
        java.util.Set<String> seen=new java.util.HashSet<>();
        // productKey never returns an empty string: an id key contains ":", a url is non-empty,
        // and the JSON text is at least "{}". So a null cover excludes nothing.
        String coverKey=cover==null?"":MaisonCommerce.productKey(cover);
        for(JSONObject product:products){
            String key=MaisonCommerce.productKey(product);
            // Set.add returns false for a key already seen, so only the first occurrence survives.
            // For example, the keys [a, b, a, c] with cover b leave [a, c].
            if(!key.equals(coverKey)&&seen.add(key))result.add(product);
        }
        return result;
    }
    /**
     * Identity preference: {"kind":"listing","id":"7"} gives "listing:7", and a missing kind gives
     * ":7". Without an id, the url is used. Without either, the whole JSON text is the key, so
     * only identical objects collapse.
     */
    static String productKey(JSONObject product){
        String id=product.optString("id");String url=product.optString("url");
        if(!id.isEmpty())return product.optString("kind")+":"+id;
        if(!url.isEmpty())return url;
        return product.toString();
    }
    static String itemCaption(JSONObject product){
        return BrandPresentation.caption(ProductPresentation.title(product),
            product.optString("brand"));
    }
    /**
     * Primary is decided solely by the icon name "camera". It switches the tile to a dark
     * background, a yellow icon well, a yellow arrow and light text. Every other icon gets the
     * white tile with dark text.
     */
    static View miniService(MainActivity a,String title,String detail,String icon,
        String tag,Runnable action){
        boolean primary="camera".equals(icon);LinearLayout tile=a.column();tile.setTag(tag);
        tile.setPadding(a.dp(15),a.dp(17),a.dp(15),a.dp(17));
        tile.setBackground(CommerceUi.surface(a,primary?0xff211f24:Color.WHITE,
            16,!primary));
        LinearLayout head=new LinearLayout(a);head.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout iconWell=new FrameLayout(a);
        iconWell.setBackground(MaisonUi.shape(a,primary?0xffffd326:0xffffecdf,11,false));
        iconWell.addView(new ShopStyle.Icon(a,icon,primary?0xff211f24:0xffae4c21),
            new FrameLayout.LayoutParams(a.dp(22),a.dp(22),Gravity.CENTER));
        head.addView(iconWell,new LinearLayout.LayoutParams(a.dp(38),a.dp(38)));
        // The weighted zero-width Space takes all free width, pushing the arrow to the right edge
        // opposite the icon well.
        head.addView(new Space(a),new LinearLayout.LayoutParams(0,1,1));
        head.addView(new ShopStyle.Icon(a,"arrow",primary?0xffffd326:0xff211f24),
            new LinearLayout.LayoutParams(a.dp(17),a.dp(17)));tile.addView(head);
        TextView name=a.text(title,14,true);name.setTextColor(primary?0xffffffff:0xff211f24);
        MaisonCommerce.gap(a,tile,name,13);
        TextView subtitle=a.text(detail,11,false);subtitle.setTextColor(primary?0xffd8d6df:0xff66636e);
        MaisonCommerce.gap(a,tile,subtitle,6);tile.setFocusable(true);
        tile.setOnClickListener(v->action.run());return tile;
    }
    /**
     * Header row with the title filling the remaining width. The 48 dp "all" arrow button is added
     * only when an action is given, so a null action gives a title-only header.
     */
    static View section(MainActivity a,String title,Runnable action){
        LinearLayout head=new LinearLayout(a);head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(a.text(title,17,true),new LinearLayout.LayoutParams(0,-2,1));
        if(action!=null)head.addView(InnerControls.icon(a,"arrow",ShopCopy.get(a.lang,"all"),
            false,action),new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));return head;
    }
    /**
     * Collects distinct brands from inventory matching the category, keyed by brandKey. This
     * collapses spelling variants to the first spelling seen. Returns null when none qualify,
     * which callers use to skip the rail.
     */
    static View brands(MainActivity a,String category,Consumer<String> open){
        LinkedHashMap<String,String> found=new LinkedHashMap<>();
        for(JSONObject product:inventory(a)){
            String brand=product.optString("brand").trim();
            String key=brandKey(brand);
            // putIfAbsent plus LinkedHashMap keeps the first-seen spelling and inventory order,
            // with brands from listings ahead of the rest.
            if(!brand.isEmpty()&&!key.isEmpty()&&ShopDesign.categoryMatches(product,category))
                found.putIfAbsent(key,brand);
        }
        if(found.isEmpty())return null;
        List<String> names=new ArrayList<>(found.values());
        // Well-known houses lead the rail; the rest keep their feed order.
        List<String> order=Arrays.asList("LOUIS VUITTON","CHANEL","HERMÈS","GUCCI","DIOR","PRADA",
            "YSL","CELINE","LOEWE","FENDI","COACH","BURBERRY");
        // Ranks by the brand label's index in the list, with 999 for unlisted brands. The stable
        // sort keeps unlisted brands in feed order. If brandLabel yields "PRADA" and "COACH", then
        // [Coach, Acme, Prada] becomes [Prada, Coach, Acme].
        names.sort(Comparator.comparingInt(name->{
            int rank=order.indexOf(brandLabel(name));
            return rank<0?999:rank;
        }));
        HorizontalScrollView rail=new HorizontalScrollView(a);
        rail.setTag("brand-picture-rail");
        rail.setHorizontalScrollBarEnabled(false);
        rail.setClipToPadding(false);
        LinearLayout row=new LinearLayout(a);
        rail.addView(row);
        // The rail shows at most the first ten brands after sorting.
        for(int index=0;index<Math.min(10,names.size());index++){
            String brand=names.get(index);
            FrameLayout mark=new FrameLayout(a);
            mark.setBackground(CommerceUi.surface(a,Color.WHITE,7,true));
            mark.addView(new BrandMark(a,brand),new FrameLayout.LayoutParams(-1,-1));
            mark.setMinimumHeight(a.dp(48));mark.setFocusable(true);
            mark.setContentDescription(brand);
            mark.setTag("brand-entry-"+brandKey(brand));
            // The click passes the raw feed spelling, not the key or the label.
            mark.setOnClickListener(v->open.accept(brand));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(a.dp(
                a.getResources().getConfiguration().fontScale>1.3f?128:100),a.dp(48));
            // Only the last mark gets no right margin, so the rail ends flush.
            params.rightMargin=index<Math.min(10,names.size())-1?a.dp(7):0;
            row.addView(mark,params);
        }
        return rail;
    }
    /**
     * Draws a brand label as a centred wordmark. It uses a serif face for GUCCI, DIOR, CELINE and
     * any label containing VUITTON, and a medium sans-serif otherwise.
     */
    static final class BrandMark extends View{
        final String name;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|
            Paint.FILTER_BITMAP_FLAG);
        BrandMark(MainActivity a,String value){super(a);name=MaisonCommerce
            .brandLabel(value);setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);}
        @Override protected void onDraw(Canvas c){c.save();float w=getWidth();
            float h=getHeight();p.setColor(0xff2e2d29);
            p.setTextAlign(Paint.Align.CENTER);
            String family=name.equals("GUCCI")||name.equals("DIOR")||
                name.contains("VUITTON")||name.equals("CELINE")
                ? "serif":"sans-serif-medium";
            p.setTypeface(Typeface.create(family,Typeface.NORMAL));
            // Text starts at 25% of the view height and shrinks proportionally when wider than 90%
            // of the width. With w=200 and a measured width of 240, the size is scaled by 180/240
            // = 0.75.
            p.setTextSize(h*.25f);
            float allowed=w*.9f;
            if(p.measureText(name)>allowed)p.setTextSize(p.getTextSize()*
                allowed/p.measureText(name));
            // ascent is negative and descent positive, so this baseline puts the middle of the
            // glyph box at the view's vertical centre.
            float baseline=h/2f-(p.ascent()+p.descent())/2f;
            c.drawText(name,w/2f,baseline,p);c.restore();}
    }
    /**
     * Draws in a fixed 100x100 space, scaled to the smaller side and centred: two thin gold rings
     * and a yellow serif "O".
     */
    static final class Seal extends View{
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        Seal(Context c){super(c);setImportantForAccessibility(
            IMPORTANT_FOR_ACCESSIBILITY_NO);}
        /**
         * For a 300x200 view, s=2, so the drawing shifts by (300-200)/2=50 horizontally and 0
         * vertically before scaling.
         */
        @Override protected void onDraw(Canvas c){c.save();float s=Math.min(
            getWidth(),getHeight())/100f;c.translate((getWidth()-100*s)/2,
            (getHeight()-100*s)/2);c.scale(s,s);p.setStyle(
            Paint.Style.STROKE);p.setStrokeWidth(1);p.setColor(0xffbca971);
            c.drawCircle(50,50,43,p);c.drawCircle(50,50,37,p);
            p.setStyle(Paint.Style.FILL);p.setColor(0xffffd326);
            p.setTypeface(Typeface.create("serif",Typeface.NORMAL));
            p.setTextSize(48);p.setTextAlign(Paint.Align.CENTER);
            c.drawText("O",50,66,p);c.restore();}
    }
    /**
     * Draws an empty-state picture in a 128x100 space, scaled uniformly to fit and centred. The
     * picture has a shadow ellipse, an outlined rounded card with lines, an arc above it, and a
     * yellow dot with a plus.
     */
    static final class EmptyArt extends View{
        final String kind;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|
            Paint.FILTER_BITMAP_FLAG);
        EmptyArt(Context c,String value){super(c);kind=value;setImportantForAccessibility(
            IMPORTANT_FOR_ACCESSIBILITY_NO);}
        @Override protected void onDraw(Canvas c){c.save();float s=Math.min(
            getWidth()/128f,getHeight()/100f);c.translate((getWidth()-128*s)
            /2,(getHeight()-100*s)/2);c.scale(s,s);p.setStyle(
            Paint.Style.FILL);p.setColor(0xffeee7d4);c.drawOval(8,76,120,92,p);
            // The card is filled first and then stroked with the same rectangle, so the outline
            // sits on top of the fill.
            p.setColor(0xfffffefa);RectF floor=new RectF(29,29,99,79);
            c.drawRoundRect(floor,10,10,p);p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.7f);p.setColor(0xff795800);
            c.drawRoundRect(floor,10,10,p);c.drawLine(29,43,99,43,p);
            c.drawLine(44,50,44,72,p);c.drawLine(49,52,84,52,p);
            c.drawLine(49,58,75,58,p);c.drawArc(46,12,82,47,180,180,false,p);
            p.setStyle(Paint.Style.FILL);p.setColor(0xffffd326);
            c.drawCircle(97,23,9,p);p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.5f);p.setColor(0xff211f24);
            c.drawLine(97,18,97,28,p);c.drawLine(92,23,102,23,p);c.restore();}
    }
    /**
     * A white tile with a badge at left, an arrow at right, then the title and a grey detail line.
     * Tapping anywhere runs action.
     */
    static View service(MainActivity a,String title,String detail,String badge,
        String tag,Runnable action){
        LinearLayout tile=a.column();tile.setTag(tag);tile.setPadding(a.dp(16),a.dp(17),
            a.dp(16),a.dp(16));
        tile.setBackground(MaisonUi.shape(a,Color.WHITE,14,true));
        LinearLayout head=new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(AtelierUi.badge(a,badge,0xff795800),
            new LinearLayout.LayoutParams(a.dp(40),a.dp(40)));
        head.addView(new Space(a),new LinearLayout.LayoutParams(0,1,1));
        head.addView(new ShopStyle.Icon(a,"arrow",0xff795800),
            new LinearLayout.LayoutParams(a.dp(18),a.dp(18)));
        tile.addView(head);MaisonCommerce.gap(a,tile,a.text(title,15,true),13);
        TextView desc=a.text(detail,12,false);desc.setTextColor(0xff66636e);
        MaisonCommerce.gap(a,tile,desc,7);tile.setFocusable(true);
        tile.setOnClickListener(v->action.run());return tile;
    }
    static View memberPass(MainActivity a){return MaisonMembership.compact(a);}
    /**
     * A single-view page that only delegates to StudioUi.intro with a fixed English eyebrow and
     * localized headline and steps.
     */
    static View consignmentIntro(MainActivity a){
        LinearLayout page=a.column();page.setTag("selling-introduction");
        page.addView(StudioUi.intro(a,"SELL WITH GARNERIA",
            c(a,"让珍爱，再被珍爱。","讓珍愛，再被珍愛。",
                "Let a good piece find its next chapter.",
                "Una nueva historia para tu pieza.","Une nouvelle histoire pour votre pièce.",
                "Ein neues Kapitel für Ihr Stück."),
            c(a,"照片与说明 → 提交审核 → 跟进进度",
                "照片與說明 → 提交審核 → 跟進進度",
                "Photos & details → review → progress",
                "Fotos y detalles → revisión → seguimiento",
                "Photos et détails → examen → suivi",
                "Fotos & Details → Prüfung → Fortschritt"),
            "sell"));return page;
    }
    /**
     * Adds nothing when inventory is empty. Otherwise it appends a "recommend" header whose arrow
     * opens the full catalog, then a grid of every inventory product in the given number of
     * columns.
     */
    static void recommendations(MainActivity a,LinearLayout root,int columns){
        List<JSONObject> products=inventory(a);if(products.isEmpty())return;
        gap(a,root,section(a,MarketCopy.text(a.lang,"recommend"),()->a.marketCatalog("")),22);
        a.design().grid(root,products,columns);
    }
}
