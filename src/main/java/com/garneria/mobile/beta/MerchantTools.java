/*
 * Builds the seller block of a product page (follow button plus trust metrics), opens the editor
 * for a listing, and shows an overlay that tracks a background listing transfer. Network calls run
 * on named threads through a.memberApi, and their results go back to the UI thread through a.ui.
 * Each callback captures the session owner before it starts and drops the result if a.memberOwner
 * then reports a different owner, so a reply can never reach another member's screen. User-facing
 * failure text comes from error, which prefers WorkflowCopy codes over a.memberMessage.
 */
package com.garneria.mobile.beta;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

final class MerchantTools {
    private MerchantTools() {}
static String w(MainActivity a,String key){return WorkflowCopy.t(a.lang,key);}

/**
 * Only a NativeApi.Rejected carries a reason code; any other exception, or a code that
 * WorkflowCopy maps to empty text, falls back to the generic member message.
 */
static String error(MainActivity a,Exception e){
String code=e instanceof NativeApi.Rejected?((NativeApi.Rejected)e).reason:"";
String value=WorkflowCopy.error(a.lang,code);
return value.isEmpty()?a.memberMessage(e):value;
}

/**
 * When requireMember returns false, this stops, and the lambda it was given calls edit again with
 * the same arguments. It also refuses while any ListingTransfer is active, and closes the previous
 * SellingFlow so a.selling holds one flow at a time.
 */
static void edit(MainActivity a,String id,boolean editable){
if(!a.requireMember(()->edit(a,id,editable))) return;
if(ListingTransfer.active()){a.toast(w(a,"otherJob"));return;}
if(a.selling!=null)a.selling.close();
a.selling=new SellingFlow(a,"sell",a.memberOwner(a.memberSession));
a.selling.edit(id,editable);
}

static void price(MainActivity a,JSONObject l){PriceEditor.show(a,l);}

/**
 * Returns an empty column when the listing has no "seller" object. Otherwise the metrics lines are
 * appended to out later, from the status thread, so they can appear above the box only after the
 * box is already shown.
 */
static LinearLayout seller(MainActivity a,JSONObject l){
JSONObject shop=l.optJSONObject("seller");LinearLayout out=a.column();if(shop==null)return out;
LinearLayout box=new LinearLayout(a);box.setPadding(a.dp(12),a.dp(9),a.dp(12),a.dp(9));box.setGravity(Gravity.CENTER_VERTICAL);
LinearLayout copy=a.column();TextView name=a.text(shop.optString("name"),14,true);copy.addView(name);a.note(copy,shop.optString("country"));copy.setOnClickListener(v->a.supportFor(l));box.addView(copy,new LinearLayout.LayoutParams(0,-2,1));
if(!ListingActions.own(a.memberSession==null?null:a.memberSession.optJSONObject("profile"),l)){Button follow=a.button(w(a,"follow"),false,()->{});follow.setTag("product-follow-seller");box.addView(follow,new LinearLayout.LayoutParams(-2,-2));
// following is a one-element array, so the click listener, the status reader and follow can all
// share and change one flag; it is also stored as the button's tag. A guest's deferred action
// reopens the product and follows with a null button, so its outcome shows as a toast.
final boolean[] following={false};follow.setTag(R.id.native_page_action,following);follow.setOnClickListener(v->{if(!a.requireMember(()->{a.product(l);follow(a,l,true,null);}))return;
follow(a,l,!following[0],follow);});
// The button stays disabled until the status read returns; on any failure it is enabled again, but
// its label keeps the default "follow".
if(a.memberSigned()){follow.setEnabled(false);String owner=a.memberOwner(a.memberSession),lang=a.lang;new Thread(()->{try{JSONObject read=a.memberApi.merchantRead("follow_status",new JSONObject().put("listing_id",l.optString("platform_listing")),lang,owner);a.ui(()->{if(!owner.equals(a.memberOwner(a.memberSession)))return;
// The tier is clamped to 0..3 before the key is built, e.g. 5 gives "tier3" and -1 gives "tier0",
// so the lookup always hits a row.
JSONObject metrics=read.optJSONObject("merchant_metrics");if(metrics!=null){TextView summary=a.text(MerchantTrustCopy.t(a.lang,"tier"+Math.max(0,Math.min(3,metrics.optInt("tier"))))+" · "+MerchantTrustCopy.t(a.lang,"completed")+" "+metrics.optInt("completed_orders")+"  ›",12,false);summary.setTextColor(0xff795800);summary.setPadding(a.dp(12),a.dp(8),a.dp(12),a.dp(8));summary.setMinimumHeight(a.dp(44));summary.setOnClickListener(v->MerchantMetricsView.open(a,metrics));out.addView(summary);JSONObject viewStats=read.optJSONObject("product_views");if(viewStats!=null)a.note(out,MerchantTrustCopy.t(a.lang,"views")+" · "+viewStats.optInt("effective_views"));}
// can_follow defaults to true when the reply omits it.
boolean value=read.optBoolean("following");following[0]=value;follow.setText(w(a,value?"following":"follow"));follow.setEnabled(read.optBoolean("can_follow",true));follow.setTag(R.id.native_page_action,following);});
}catch(Exception ignored){a.ui(()->follow.setEnabled(true));}},"orbuy-seller-status").start();}
}out.addView(box);return out;
}

/**
 * Sends "1" or "0" for enabled and disables the button while the request runs. The label and the
 * shared flag take the server's "following" value, not next, so a refused change leaves the true
 * state showing.
 */
private static void follow(MainActivity a,JSONObject l,boolean next,Button button){
String owner=a.memberOwner(a.memberSession),lang=a.lang;if(button!=null)button.setEnabled(false);
new Thread(()->{try{JSONObject r=a.memberApi.merchantWrite("follow",new JSONObject().put("listing_id",l.optString("platform_listing")).put("enabled",next?"1":"0"),lang,owner);
a.ui(()->{if(!owner.equals(a.memberOwner(a.memberSession)))return;if(button!=null){button.setText(w(a,r.optBoolean("following")?"following":"follow"));Object tag=button.getTag(R.id.native_page_action);if(tag instanceof boolean[])((boolean[])tag)[0]=r.optBoolean("following");button.setEnabled(true);}else a.toast(w(a,r.optBoolean("following")?"following":"follow"));});
}catch(Exception e){a.ui(()->{if(button!=null)button.setEnabled(true);a.toast(error(a,e));});}},"orbuy-seller-follow").start();
}

/**
 * The restore callback is dropped if the member changed while the saved transfer was loading.
 */
static void transfers(MainActivity a){
if(!a.requireMember(()->transfers(a)))return;String owner=a.memberOwner(a.memberSession);
ListingTransfer.restore(a,owner,value->{if(!owner.equals(a.memberOwner(a.memberSession)))return;showTransfer(a,value);});
}

static void showTransfer(MainActivity a,JSONObject restored){
// expected pins the transfer's nonce; later updates that carry another nonce are ignored, unless
// nothing was restored, in which case any update is accepted.
String owner=a.memberOwner(a.memberSession);final JSONObject[] current={restored};final String expected=restored==null?"":restored.optString("nonce");
LinearLayout box=a.column();a.heading(box,w(a,"upload"));TextView title=(TextView)box.getChildAt(0);LinearLayout card=a.card();
TextView stateText=a.text(SubmitFixCopy.t(a.lang,"checking"),19,true);TextView count=a.text("",13,false);card.addView(stateText);card.addView(count);ProgressBar bar=new ProgressBar(a,null,android.R.attr.progressBarStyleHorizontal);card.addView(bar,new LinearLayout.LayoutParams(-1,a.dp(6)));a.addCard(box,card);
// Resume is refused while a transfer is already running, so a second job never starts on top of
// it.
Button resume=a.button(w(a,"resume"),true,()->{if(ListingTransfer.active()){a.toast(w(a,"processing"));return;}
try{ListingTransfer.resume(a,owner,a.lang);}catch(Exception e){a.toast(error(a,e));}});
box.addView(resume);Button receipt=a.button(RefinedCopy.t(a.lang,"viewRequest"),true,()->{JSONObject value=current[0];if(value!=null)SubmissionReceipt.open(a,value.optString("request_id"),value.optString("nonce"));});
receipt.setTag("transfer-receipt");receipt.setVisibility(View.GONE);box.addView(receipt);
ListingTransfer.Observer observer=new ListingTransfer.Observer(){public void changed(JSONObject value){
// A null update keeps the last accepted state rather than clearing the screen.
if(!owner.equals(a.memberOwner(a.memberSession)))return;if(value!=null&&(expected.isEmpty()||expected.equals(value.optString("nonce"))))current[0]=value;JSONObject state=current[0];
if(state==null){title.setText(ExperienceCopy.t(a.lang,"uploads"));a.updatePageTitle(box,ExperienceCopy.t(a.lang,"uploads"));stateText.setText(ExperienceCopy.t(a.lang,"noUploads"));count.setText("");bar.setVisibility(View.GONE);resume.setVisibility(View.GONE);return;}
// A transfer counts as received only when its state is "done" and request_id is 32 lowercase hex
// characters; any other request_id keeps the upload view.
String stateName=state.optString("state");boolean received="done".equals(stateName)&&state.optString("request_id").matches("[a-f0-9]{32}");title.setText(received?RefinedCopy.t(a.lang,"receipt"):w(a,"upload"));a.updatePageTitle(box,title.getText().toString());
// "check"/"checking" map to "uncertain", "failed"/"paused" map to "paused", and any other state
// maps to "background". The bar max is at least 1, so a total of 0 still gives a valid bar; done 3
// of total 10 shows "3 / 10". Resume appears only when the transfer is neither running nor
// received.
stateText.setText(received?RefinedCopy.t(a.lang,"received"):w(a,stateName.equals("check")||stateName.equals("checking")?"uncertain":stateName.equals("failed")||stateName.equals("paused")?"paused":"background"));count.setText(received?"":state.optInt("done")+" / "+state.optInt("total"));count.setVisibility(received?View.GONE:View.VISIBLE);bar.setVisibility(received?View.GONE:View.VISIBLE);bar.setMax(Math.max(1,state.optInt("total")));bar.setProgress(state.optInt("done"));receipt.setVisibility(received?View.VISIBLE:View.GONE);resume.setVisibility(!state.optBoolean("running")&&!received?View.VISIBLE:View.GONE);
}};observer.changed(restored);box.addView(a.button(a.productText("retryRequest"),false,()->a.memberList("requests")));
// The observer is registered only while the view is attached, and each attach pushes the owner's
// current state at once, so changes made while the view was detached are caught up.
View scroll=a.scroll(box);scroll.setTag("upload-progress");scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){ListingTransfer.observe(observer);observer.changed(ListingTransfer.state(owner));}public void onViewDetachedFromWindow(View v){ListingTransfer.remove(observer);}});a.presentOverlay(scroll,"",false);
}

}
