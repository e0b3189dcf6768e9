package com.garneria.mobile.beta;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String BASE = "https://www.shop.example";
  private static final String API = "/app-api/member-center.php?lang=";
  View detail;
  String lang;
  AccountApi memberApi;
  volatile JSONObject memberSession;
  SavedLibraryPage savedLibrary;
  volatile SellingFlow selling;
  private TextView status;
  private final ExecutorService dataIo;
  private MessengerHub chatHub;
  private boolean memberBusy;
  private int memberGeneration;
  private Runnable afterLogin;
  private boolean memberOffline;
  private boolean memberDataReady;
  private String memberSnapshotOwner;
  private int memberIdentityEpoch;
  private boolean signingOut;
  private JSONArray memberRequests, memberSaved, memberOrders;


  void memberSettings() {
    LinearLayout page = column();
    page.setBackgroundColor(0xfff8f6f0);
    heading(page, NativePageCopy.get(lang, "settings"));
    InteriorPages.section(this,page,InteriorPages.c(this,"account"));LinearLayout account=InteriorPages.rows(this);
    if (memberSigned()) { account.addView(MaisonSettings.row(this,PlatformCopy.get(lang,"profile"),"@"+memberSession.optJSONObject("profile").optString("username"),"settings-profile",this::editProfile));NativePages.divider(this,account); }
    // Any stored language other than zh, cn, en, fr or de is shown as Español.
    String currentLang=LanguagePreferences.read(this);String langName=currentLang.equals("zh")?"繁體中文":currentLang.equals("cn")?"简体中文":currentLang.equals("en")?"English":currentLang.equals("fr")?"Français":currentLang.equals("de")?"Deutsch":"Español"; account.addView(MaisonSettings.row(this,t("language"),langName,"settings-language",this::languages));NativePages.divider(this,account);
    account.addView(MaisonSettings.row(this,DisplayMoney.copy(lang,"显示货币","顯示貨幣","Display currency","Moneda","Devise","Währung"),DisplayMoney.preferred(this),"settings-currency",()->DisplayMoney.sheet(this)));
    addCard(page,account);
    InteriorPages.section(this,page,InteriorPages.c(this,"services"));LinearLayout services=InteriorPages.rows(this);services.addView(MaisonSettings.row(this,RefinedCopy.t(lang,"notify"),"","settings-notifications",()->MessageAlerts.settings(this)));
    NativePages.divider(this,services);services.addView(MaisonSettings.row(this,memberText("contactSupport"),"","settings-support",this::memberSupport));
    NativePages.divider(this,services);services.addView(MaisonSettings.row(this,RefinedCopy.t(lang,"privacy"),"","settings-privacy",()->LegalCenter.show(this)));
    NativePages.divider(this,services);services.addView(MaisonSettings.row(this,DetailCopy.choose(lang,"平台规则与交易指南","平台規則與交易指南","Platform rules & trading guide","Normas y guía de compra","Règles et guide des transactions","Plattformregeln und Handelsleitfaden"),"","settings-platform-rules",()->openExternal(BASE+"/platform-governance/?lang="+lang,null)));
    NativePages.divider(this,services);services.addView(MaisonSettings.row(this,ConditionGuide.title(this),"N · NS/S · SA/A · AB/B · BC/C","settings-condition-standard",()->ConditionGuide.show(this)));
    NativePages.divider(this,services);services.addView(MaisonSettings.row(this,CompanyIdentity.title(this),CompanyIdentity.operator(this),"settings-brand-identity",()->CompanyIdentity.show(this)));
    NativePages.divider(this,services);services.addView(MaisonSettings.row(this,t("checkUpdates"),"v0.31.15","settings-update",()->{checkUpdates(true);}));
    addCard(page,services);
    InteriorPages.section(this,page,InteriorPages.c(this,"device"));LinearLayout device=InteriorPages.rows(this);device.addView(MaisonSettings.row(this,experienceText("clearDraft"),"","settings-clear-draft",this::confirmClearDraft));
    addCard(page,device);note(page,InteriorPages.c(this,"draftHint"));
    if (memberSigned()) { Button logout=button(memberText("logout"),false,()->new AppDialogs.Builder(this).destructive()
        .setMessage(memberText("logout")+"?").setNegativeButton(t("cancel"),null)
        .setPositiveButton(memberText("logout"),(d,w)->memberLogout()).show()); logout.setTextColor(0xffbd3529); page.addView(logout); }
    View view=scroll(page);view.setBackgroundColor(0xfff8f6f0);view.setTag("native-settings");overlay(view);
  }
  private void memberLogout() {
    // Sign-out is refused while a listing transfer runs, and no state has been touched when it
    // returns.
    if (ListingTransfer.active()) { toast(WorkflowCopy.t(lang,"processing")); return; }
    if (signingOut) return;
    // Chat and the selling flow are closed before the request goes out, so neither keeps using the
    // session being ended.
    if (chatHub != null){chatHub.close();chatHub=null;}
    MessageAlerts.logout(this);updateMessageBadge(0);if(selling!=null){selling.close();selling=null;}
    // Bumping the identity epoch and the member generation makes any in-flight sign-in
    // confirmation or member load see a changed value and drop its result, so nothing from the old
    // account lands after sign-out starts.
    signingOut=true;memberIdentityEpoch++;if(savedLibrary!=null)savedLibrary.identityChanged();memberGeneration++;memberBusy=false;
    String requestLang=lang; toast(experienceText("signingOut"));
    // Local credentials are cleared in the finally block whether or not the server call succeeds;
    // the outcome only chooses which toast is shown.
    dataIo.execute(()->{boolean ok;try{memberApi.write("logout",new JSONObject(),requestLang);ok=true;}catch(Exception e){ok=false;}finally{memberApi.clear();}final boolean result=ok;
      // The UI reset waits for the network call, and signingOut stays true until here, so a second
      // tap returns early above instead of sending another logout.
      ui(()->{signingOut=false;memberSession=null;memberOffline=false;memberDataReady=false;memberSnapshotOwner="";memberRequests=new JSONArray();memberSaved=new JSONArray();memberOrders=new JSONArray();afterLogin=null;show(4);replace(4);replace(3);toast(experienceText(result?"signedOut":"signedOutLocal"));refreshMember(false);});});
  }
  EditText memberField(LinearLayout layout,String label,boolean password,int wrap){
    EditText input=AccountControls.field(this,layout,label,password,wrap);
    StudioUi.field(input);if(input.getParent() instanceof AccountControls.PasswordRow){input.setBackgroundColor(Color.TRANSPARENT);input.setPadding(dp(13),dp(12),dp(62),dp(12));}
    input.setTextLocale(MarketPresentation.locale(lang)); return input;
  }
  void memberAuth(boolean register){
    if(signingOut){toast(experienceText("signingOut"));return;}
    String authLang=lang;
    // One-element arrays let the lambdas below share and change this form's state, since captured
    // locals must be effectively final.
    AccountAuthForm form=new AccountAuthForm(this,register);View page=form.root;JSONObject[] status={null}; boolean[] busy={false};AccountAuthForm controls=form;boolean[] awaiting={false};
    boolean[] pendingApproval={false};String[] pendingIdentity={""};int[] authEpoch={-1};
    // Submit and send-code stay disabled until a status reply says native_auth_supported; while
    // awaiting confirmation the fields are locked, but mode stays usable.
    Runnable syncControls=()->{boolean supported=status[0]!=null&&status[0].optBoolean("native_auth_supported");
      controls.editable(!busy[0]&&!awaiting[0]);controls.go.setEnabled(supported&&!busy[0]&&!awaiting[0]);
      controls.mode.setEnabled(!busy[0]);
      controls.support.setEnabled(!busy[0]);
      controls.privacy.setEnabled(!busy[0]);
      if(controls.sendCode!=null)controls.sendCode.setEnabled(supported&&!busy[0]&&!awaiting[0]&&!controls.codeCooling);
      controls.mode.setText(awaiting[0]&&!register?(status[0]!=null&&status[0].optBoolean("authenticated")?AccountAuthForm.copy(authLang,"returnAccount"):AccountAuthForm.copy(authLang,"tryLogin")):memberText(register?"login":"register"));};
    // Cached requests, saved items and orders are replaced with empty arrays so the previous
    // account's data is never shown under the new session.
    Consumer<JSONObject> show=session->{memberSession=session;DisplayMoney.refresh(this);if(savedLibrary!=null)savedLibrary.identityChanged();memberOffline=false;memberDataReady=false;memberSnapshotOwner="";memberRequests=new JSONArray();memberSaved=new JSONArray();memberOrders=new JSONArray();
      // afterLogin is taken exactly once. It runs only if this form is still on screen, the
      // language is unchanged and the session is ready; the member refresh happens either way.
      if(session.optBoolean("authenticated")){controls.clearSecrets();Runnable next=afterLogin;afterLogin=null;if(detail==page&&authLang.equals(lang)){show(4);replace(4);if(next!=null&&session.optBoolean("ready"))next.run();}refreshMember(false);}};
    Runnable captcha=()->dataIo.execute(()->{try{byte[] png=memberApi.captcha(register,authLang);Bitmap image=BitmapFactory.decodeByteArray(png,0,png.length);
      ui(()->{if(detail==page&&authLang.equals(lang))controls.captchaImage.setImageBitmap(image);});}catch(Exception error){ui(()->{if(detail==page&&authLang.equals(lang))controls.status(memberText("accountError"),true,false);});}});
    controls.captchaImage.setOnClickListener(v->{if(!busy[0]&&!awaiting[0])captcha.run();});

    // A null status disables submit until a fresh reply arrives.
    Runnable checkAuthenticationStatus=()->{status[0]=null;syncControls.run();controls.retry.setVisibility(View.GONE);controls.status(t("preparing"),false,true);
      dataIo.execute(()->{try{JSONObject next=memberApi.authenticationStatus(authLang);
        ui(()->{if(detail==page&&authLang.equals(lang)){status[0]=next;if(next.optBoolean("authenticated"))show.accept(next);else{boolean supported=next.optBoolean("native_auth_supported");syncControls.run();controls.status(supported?"":memberText("accountError"),!supported,false);if(!supported)controls.retry.setVisibility(View.VISIBLE);controls.captchaBox.setVisibility(next.optBoolean(register?"captcha_reg":"captcha_login")?View.VISIBLE:View.GONE);if(controls.captchaBox.getVisibility()==View.VISIBLE)captcha.run();}}});
        }catch(Exception error){ui(()->{if(detail==page&&authLang.equals(lang)){controls.status(memberText("accountError"),true,false);controls.retry.setVisibility(View.VISIBLE);syncControls.run();}});}});};
    // Re-checks a submitted sign-in or registration whose outcome the server has not confirmed yet.
    Runnable confirmAuthentication=()->{if(busy[0])return;int generation=authEpoch[0];busy[0]=true;syncControls.run();controls.retry.setVisibility(View.GONE);controls.status(t("preparing"),false,true);
      dataIo.execute(()->{try{JSONObject next=memberApi.authenticationStatus(authLang);
        // busy is cleared before the epoch check, so a stale reply still unlocks the form but
        // changes nothing else.
        ui(()->{busy[0]=false;if(generation!=memberIdentityEpoch)return;status[0]=next;if(next.optBoolean("authenticated")){awaiting[0]=false;show.accept(next);return;}
          if(detail==page&&authLang.equals(lang)){syncControls.run();controls.status(pendingApproval[0]?memberText("pendingApproval"):AccountAuthForm.copy(authLang,"unconfirmed"),true,false);controls.retry.setText(AccountAuthForm.copy(authLang,"check"));controls.retry.setVisibility(pendingApproval[0]?View.GONE:View.VISIBLE);}});
        }catch(Exception error){ui(()->{busy[0]=false;if(generation==memberIdentityEpoch&&detail==page&&authLang.equals(lang)){controls.status(memberMessage(error),true,false);controls.retry.setVisibility(View.VISIBLE);syncControls.run();}});}});};
    controls.retry.setOnClickListener(v->{if(awaiting[0])confirmAuthentication.run();else checkAuthenticationStatus.run();});
    // While awaiting a login that the server now reports as authenticated, this button leads to
    // the member page instead of switching forms.
    controls.mode.setOnClickListener(v->{if(busy[0])return;if(awaiting[0]&&!register&&status[0]!=null&&status[0].optBoolean("authenticated")){controls.clearSecrets();afterLogin=null;show(4);refreshMember(true);return;}
      // While awaiting a login that is still unconfirmed, this abandons it and asks for the
      // password again.
      if(awaiting[0]&&!register){awaiting[0]=false;pendingApproval[0]=false;controls.clearSecrets();controls.retry.setVisibility(View.GONE);controls.retry.setText(experienceText("retryConnection"));syncControls.run();controls.status(AccountAuthForm.copy(authLang,"reenter"),false,false);controls.password.requestFocus();return;}
      // Switching forms rebuilds the page through memberAuth. A pending registration's identity is
      // copied into the new form's field tagged auth-identity.
      String identity=awaiting[0]&&register?pendingIdentity[0]:"";controls.clearSecrets();memberAuth(!register);if(!identity.isEmpty()&&detail!=null){View replacement=detail.findViewWithTag("auth-identity");if(replacement instanceof EditText)((EditText)replacement).setText(identity);}});
    if(register)controls.sendCode.setOnClickListener(v->{if(busy[0]||awaiting[0]||status[0]==null||!status[0].optBoolean("native_auth_supported")||controls.codeCooling)return;
      String mail=controls.mail.getText().toString().trim();if(!Patterns.EMAIL_ADDRESS.matcher(mail).matches()){controls.mail.setError(t("invalidForm"));controls.mail.requestFocus();return;}
      // Ticks round up to whole seconds: 59001 ms left gives (59001+999)/1000 = 60, shown as
      // "60s".
      controls.sendCode.setEnabled(false);controls.codeCooling=true;controls.code.setText("");CountDownTimer cooldown=new CountDownTimer(60000,1000){@Override public void onTick(long left){controls.sendCode.setText(((left+999)/1000)+"s");}
        @Override public void onFinish(){controls.codeCooling=false;controls.sendCode.setText(memberText("sendCode"));syncControls.run();}}.start();
      dataIo.execute(()->{try{memberApi.sendCode(mail,authLang);ui(()->{if(detail==page&&authLang.equals(lang))toast(memberText("sentCode"));});}
        catch(Exception error){ui(()->{boolean unknown=error instanceof AccountApi.DeliveryUnconfirmed;if(!unknown){cooldown.cancel();controls.codeCooling=false;controls.sendCode.setText(memberText("sendCode"));}syncControls.run();if(detail==page&&authLang.equals(lang))controls.status(unknown?AccountAuthForm.copy(authLang,"codeUnconfirmed"):memberMessage(error),true,false);});}});});

    Runnable submit=()->{if(busy[0]||awaiting[0]||status[0]==null||!status[0].optBoolean("native_auth_supported"))return;
      String identity=controls.identity.getText().toString().trim(),password=controls.password.getText().toString();
      if(identity.isEmpty()){controls.identity.setError(t("invalidForm"));controls.identity.requestFocus();return;}
      if(password.trim().isEmpty()){controls.password.setError(t("invalidForm"));controls.password.requestFocus();return;}
      // Registration also needs accepted terms, a matching repeat password, a valid email and a 4
      // to 8 digit code.
      if(register&&(!controls.accept.isChecked()||!password.equals(controls.repeat.getText().toString())||
          !Patterns.EMAIL_ADDRESS.matcher(controls.mail.getText().toString().trim()).matches()||
          !controls.code.getText().toString().matches("[0-9]{4,8}"))){controls.status(t("invalidForm"),true,false);return;}
      if(controls.captchaBox.getVisibility()==View.VISIBLE&&controls.captcha.getText().toString().trim().isEmpty()){controls.captcha.setError(t("invalidForm"));controls.captcha.requestFocus();return;}
      // The login form has no mail or code fields, so empty strings are sent. Pre-incrementing the
      // epoch invalidates earlier submissions and confirmations, and bumping the member generation
      // drops member loads started under the old identity.
      String captchaText=controls.captcha.getText().toString().trim(),mail=controls.mail==null?"":controls.mail.getText().toString().trim(),
          emailCode=controls.code!=null?controls.code.getText().toString():"";int generation=++memberIdentityEpoch;authEpoch[0]=generation;pendingIdentity[0]=identity;memberGeneration++;memberBusy=false;
      busy[0]=true;hideKeyboard();syncControls.run();controls.retry.setVisibility(View.GONE);controls.status(t("preparing"),false,true);
      // identity and password were copied before clearSecrets runs, so the request still carries
      // them.
      dataIo.execute(()->{try{JSONObject body=new JSONObject().put("username",identity).put("password",password)
            .put("vertify",captchaText).put("website","website").put("referurl",BASE+API+authLang);
          if(register)body.put("password2",password).put("users_[email_2]",mail).put("users_[email_2_code]",emailCode);
          JSONObject session=memberApi.authenticate(register,body,authLang);
          // A reply without authentication moves to awaiting. When registration_pending is set,
          // retry stays hidden because checking again cannot change the outcome. In the catch,
          // AuthUnconfirmed or a session_owner_changed rejection also moves to awaiting; other
          // errors reload a visible captcha.
          ui(()->{if(generation!=memberIdentityEpoch)return;busy[0]=false;if(session.optBoolean("authenticated"))show.accept(session);else if(detail==page&&authLang.equals(lang)){pendingApproval[0]=session.optBoolean("registration_pending");awaiting[0]=true;controls.clearSecrets();syncControls.run();controls.status(pendingApproval[0]?memberText("pendingApproval"):AccountAuthForm.copy(authLang,"unconfirmed"),true,false);controls.retry.setText(AccountAuthForm.copy(authLang,"check"));controls.retry.setVisibility(pendingApproval[0]?View.GONE:View.VISIBLE);}});
        }catch(Exception error){ui(()->{if(detail==page&&authLang.equals(lang)&&generation==memberIdentityEpoch){busy[0]=false;if(error instanceof AccountApi.AuthUnconfirmed||(error instanceof NativeApi.Rejected&&((NativeApi.Rejected)error).reason.equals("session_owner_changed"))){awaiting[0]=true;controls.status(AccountAuthForm.copy(authLang,"unconfirmed"),true,false);controls.retry.setText(AccountAuthForm.copy(authLang,"check"));controls.retry.setVisibility(View.VISIBLE);}else{controls.status(memberMessage(error),true,false);if(controls.captchaBox.getVisibility()==View.VISIBLE)captcha.run();}syncControls.run();}});}});};
    controls.go.setOnClickListener(v->submit.run());
    // Done on the password field submits only when signing in; the registration form submits from
    // the code field instead.
    controls.password.setOnEditorActionListener((v,a,e)->{if(!register&&a==EditorInfo.IME_ACTION_DONE){controls.go.performClick();return true;}return false;});
    if(controls.code!=null)controls.code.setOnEditorActionListener((v,a,e)->{if(a==EditorInfo.IME_ACTION_DONE){controls.go.performClick();return true;}return false;});
    // The page is installed before the status check starts, so the detail==page guards in its
    // callbacks pass.
    overlay(page); checkAuthenticationStatus.run();
  }
}
