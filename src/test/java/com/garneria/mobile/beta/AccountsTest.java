/*
 * Drives MainActivity end to end under Robolectric: each test starts an activity through AppHost,
 * acts through tagged views and dialogs, then polls with AppHost.until until the screen or the
 * backend records in Users, Sessions, Accounts and MessengerState show the result. Members are
 * created with Members.signUp, and backend-side data such as requests and bookmarks is added
 * straight onto the Users.User object, so the app has to fetch it. Every dialog is confirmed
 * through positive(), which also settles pending work, so it must be called only after the dialog
 * it targets is showing. The push tests first need pushMember to grant the notification
 * permission, install the services package and bind a token.
 */
package com.garneria.mobile.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.RemoteMessage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.Accounts;
import standin.MessengerState;
import standin.Sessions;
import standin.Users;

/**
 * The jobs of the accounts side, from MainActivity against the backend stand-in: sign-up and
 * sign-in, the profile tab, sign-out, profile editing, settings, the silent restore, saved items,
 * requests, case links, privacy, notifications and push.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    @Test
    public void registersThenSignsInElsewhereAfterAWrongPassword() throws Exception {
        MainActivity first = AppHost.start();
        String username = Members.signUp(first);
        assertTrue(AppHost.shows(first, "@" + username));
        // A second phone: no cookies and no device credential.
        first.memberApi.clear();
        MainActivity second = AppHost.start();
        Members.open(second, false);
        Members.type(second, "auth-identity", username);
        Members.type(second, "auth-password", "not-" + Members.PASSWORD);
        Members.view(second, "auth-submit").performClick();
        AppHost.until(() -> AppHost.shows(second, "Incorrect username or password"));
        // The error text alone is not enough; the failed attempt must also leave the second
        // activity unsigned before the same form is retried.
        assertFalse(second.memberSigned());
        Members.type(second, "auth-password", Members.PASSWORD);
        Members.submit(second);
        assertTrue(AppHost.shows(second, "@" + username));
    }

    @Test
    public void profileTabShowsTheMembersCounters() throws Exception {
        MainActivity activity = AppHost.start();
        Users.User user = Users.find(Members.signUp(activity));
        // The counters can change only after refreshMember(true) fetches these records, because
        // they are added on the backend user after sign-up.
        user.requests.add(request("Kelly 28"));
        user.requests.add(request("Speedy 30"));
        user.bookmarks.add(new JSONObject().put("url", "https://www.shop.example/product-details/a").put("title", "A"));
        activity.refreshMember(true);
        // Each counter ends its content description with its number. Once requests reads 2 the
        // refresh has landed, so the saved counter is then checked directly for 1.
        AppHost.until(() -> description(activity, "profile-count-requests").endsWith(" 2"));
        assertTrue(description(activity, "profile-count-saved").endsWith(" 1"));
    }

    @Test
    public void signsOutAndTheOldDeviceCredentialNoLongerRestores() throws Exception {
        MainActivity activity = AppHost.start();
        Members.signUp(activity);
        // Kept before sign-out so it can be written back later to prove the server no longer
        // accepts it.
        JSONObject credential = DeviceSessionVault.read(activity);
        activity.memberSettings();
        AppHost.tap(activity, activity.memberText("logout"));
        positive();
        // Waits for both conditions: signed out, and holding a session object again rather than
        // none.
        AppHost.until(() -> !activity.memberSigned() && activity.memberSession != null);
        assertEquals(activity.experienceText("signedOut"), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.shows(activity, activity.memberText("login")));
        assertNull(DeviceSessionVault.read(activity));
        // Puts the old credential back into the vault; the new activity must still come up
        // unsigned.
        DeviceSessionVault.save(activity, credential);
        MainActivity again = AppHost.start();
        AppHost.until(() -> again.memberSession != null);
        assertFalse(again.memberSigned());
    }

    @Test
    public void editsProfileNameAndAvatar() throws Exception {
        MainActivity activity = AppHost.start();
        String username = Members.signUp(activity);
        Members.view(activity, "member-avatar").performClick();
        Members.type(activity, "profile-name", "Ada Lovelace");
        Members.view(activity, "profile-save").performClick();
        AppHost.until(() -> "Ada Lovelace".equals(Users.find(username).profile.optString("name")));
        // The status text must equal the localized "saved" string, after the backend already holds
        // the new name.
        AppHost.until(() -> PlatformCopy.get(activity.lang, "saved").equals(text(activity, "profile-status")));
        Members.view(activity, "profile-avatar").performClick();
        positive();
        // Confirming the avatar prompt starts an activity for result; the test answers it with a
        // content URI registered to return a generated 600 by 400 JPEG.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media.example/portrait.jpg");
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(AppHost.jpeg(600, 400, 0xffffff)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // A second dialog appears once the image arrives, and only its positive button leads to
        // the backend avatar field being filled.
        AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        positive();
        AppHost.until(() -> !Users.find(username).profile.optString("avatar").isEmpty());
        activity.onBackPressed();
        // After backing out, the member-avatar tag must resolve to an ImageView, which happens
        // only once an avatar is stored.
        AppHost.until(() -> activity.getWindow().getDecorView().findViewWithTag("member-avatar") instanceof ImageView);
    }

    @Test
    public void settingsShowTheAccountRowsOnlyToAMember() throws Exception {
        MainActivity activity = AppHost.start();
        activity.memberSettings();
        assertTrue(AppHost.shows(activity, activity.t("language")));
        // A guest sees the language row but no view tagged settings-profile.
        assertNull(activity.getWindow().getDecorView().findViewWithTag("settings-profile"));
        String username = Members.signUp(activity);
        // Settings is opened again after sign-up, and now shows the handle and the logout row.
        activity.memberSettings();
        assertTrue(AppHost.shows(activity, "@" + username));
        assertTrue(AppHost.shows(activity, activity.memberText("logout")));
    }

    @Test
    public void restoresTheSessionSilentlyFromTheDeviceCredential() throws Exception {
        MainActivity first = AppHost.start();
        String username = Members.signUp(first);
        assertTrue(DeviceSessionVault.read(first) != null);
        // The server forgets the cookie session, as its idle timeout would.
        Sessions.expire(Users.find(username));
        MainActivity second = AppHost.start();
        AppHost.until(second::memberSigned);
        assertEquals(username, second.memberOwner(second.memberSession));
    }

    @Test
    public void favouriteOnAProductIsSyncedAndShownInTheSavedLibrary() throws Exception {
        MainActivity activity = AppHost.start();
        Users.User user = Users.find(Members.signUp(activity));
        AppHost.tap(activity, "Burberry Kensington trench coat");
        // Waits until the favourite button both exists and is enabled before clicking it.
        AppHost.until(() -> activity.getWindow().getDecorView().findViewWithTag("product-favorite") != null
                && Members.view(activity, "product-favorite").isEnabled());
        Members.view(activity, "product-favorite").performClick();
        AppHost.until(() -> !user.bookmarks.isEmpty());
        // The URL is read from the backend bookmark because it forms the saved-row tag looked up
        // in the library.
        String url = user.bookmarks.get(0).optString("url");
        // The selected state shows the button reflects the stored favourite.
        AppHost.until(() -> Members.view(activity, "product-favorite").isSelected());
        activity.memberFavorites();
        AppHost.until(() -> activity.getWindow().getDecorView().findViewWithTag("saved-row-" + url) != null);
        assertTrue(AppHost.shows(activity, "Burberry Kensington trench coat"));
    }

    @Test
    public void listsMyRequestsAndWithdrawsOne() throws Exception {
        MainActivity activity = AppHost.start();
        Users.User user = Users.find(Members.signUp(activity));
        // Seeded host-side, as the selling side would have stored them.
        JSONObject kept = request("Kelly 28"), withdrawn = request("Speedy 30");
        user.requests.add(kept);
        user.requests.add(withdrawn);
        String id = withdrawn.getString("id");
        activity.memberList("requests");
        AppHost.until(() -> activity.getWindow().getDecorView().findViewWithTag("request-actions-" + id) != null);
        Members.view(activity, "request-actions-" + id).performClick();
        // Picks the first entry of the actions dialog and confirms it; the row's action tag
        // disappearing and the withdrawn stage label appearing show the list was redrawn.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        positive();
        AppHost.until(() -> activity.getWindow().getDecorView().findViewWithTag("request-actions-" + id) == null
                && AppHost.shows(activity, activity.productText("stage_withdrawn")));
        // These read the very objects that were seeded, so the backend must have changed them in
        // place.
        assertEquals("withdrawn", withdrawn.getString("status"));
        assertEquals("pending", kept.getString("status"));
    }

    @Test
    public void linksAReportCaseToTheAccount() throws Exception {
        MainActivity activity = AppHost.start();
        String username = Members.signUp(activity);
        // A case this phone sent for analysis earlier, with its receipt.
        String caseId = Sessions.hex(16);
        // Stores the case first in the local history with an id and receipt; find returns a copy
        // of it, which openRecord shows.
        PrivateHistory.add(activity, caseId, Sessions.hex(32));
        activity.openRecord(PrivateHistory.find(activity, caseId));
        AppHost.until(() -> activity.getWindow().getDecorView().findViewWithTag("link-case-account") != null);
        Members.view(activity, "link-case-account").performClick();
        positive();
        AppHost.until(() -> AppHost.shows(activity, "Account: @" + username));
        // The backend must now bind the case to the member, not only show the account line on
        // screen.
        assertEquals(username, Accounts.caseOwner(caseId));
    }

    @Test
    public void privacyCentreListsDataRecordsAndConsentsAreAskedOnce() throws Exception {
        MainActivity activity = AppHost.start();
        Members.signUp(activity);
        // Gives the privacy centre a local case record before its data page is opened.
        PrivateHistory.add(activity, Sessions.hex(16), Sessions.hex(32));
        activity.memberSettings();
        Members.view(activity, "settings-privacy").performClick();
        AppHost.settle();
        AppHost.tap(activity, RefinedCopy.t(activity.lang, "data"));
        assertTrue(AppHost.shows(activity, RefinedCopy.t(activity.lang, "manage")));
        // A one-element array lets the callbacks increment the count.
        int[] approved = {0};
        ConsentCenter.ensure(activity, "publishing", ConsentCenter.PUBLISH, () -> approved[0]++);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        positive();
        // The second call runs its callback without a new dialog, so the count is 2 and the latest
        // dialog is still the first one.
        ConsentCenter.ensure(activity, "publishing", ConsentCenter.PUBLISH, () -> approved[0]++);
        assertEquals(2, approved[0]);
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notificationsSwitchedOffStopTheJobAndUnbindPush() throws Exception {
        MainActivity activity = AppHost.start();
        String username = pushMember(activity);
        // The row holds its Switch somewhere inside, so switchOf searches for it.
        Switch toggle = switchOf(Members.view(activity, "notification-settings"));
        toggle.performClick();
        AppHost.until(() -> Accounts.pushToken(username) == null);
        // getBoolean defaults to true, so this passes only if false was written explicitly.
        assertFalse(MessageAlerts.prefs(activity).getBoolean("enabled", true));
        assertNull(activity.getSystemService(JobScheduler.class).getPendingJob(MessageAlerts.JOB));
    }

    @Test
    public void registersThePushTokenAndShowsAnIncomingPush() throws Exception {
        MainActivity activity = AppHost.start();
        String username = pushMember(activity);
        // The token bound on the backend must equal the one the push library returns in this
        // environment.
        assertEquals(HmsInstanceId.getInstance(activity).getToken("YOUR_HMS_APP_ID", "HCM"), Accounts.pushToken(username));
        HuaweiMessageService service = Robolectric.setupService(HuaweiMessageService.class);
        // The first push only records the inbox as seen.
        service.onMessageReceived(new RemoteMessage());
        // The first push stores a cursor keyed by the hashed username, marking the inbox as seen
        // without notifying.
        AppHost.until(() -> MessageAlerts.prefs(activity).contains("cursor-" + MessageAlerts.hash(username)));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.messenger().open("support", "");
        AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        positive();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        // Polls for the chat activity for up to ten seconds, settling between checks, since it may
        // start only after pending work runs.
        for (long end = System.currentTimeMillis() + 10_000; chat == null && System.currentTimeMillis() < end; chat = shadowOf(activity).getNextStartedActivity())
            AppHost.settle();
        String room = chat.getStringExtra("room");
        // A reply in that room, followed by a second push, must raise a notification tagged with
        // the hashed username and the room.
        MessengerState.reply(room, "Your parcel is on its way");
        service.onMessageReceived(new RemoteMessage());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        AppHost.until(() -> Arrays.stream(manager.getActiveNotifications())
                .anyMatch(each -> ("chat-" + MessageAlerts.hash(username) + "-" + room).equals(each.getTag())));
    }

    /**
     * A member on a phone with Huawei services who turns push on from the notification settings;
     * ends with the token bound on the stand-in and the settings page open.
     */
    private static String pushMember(MainActivity activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Notification permission is granted first so that turning push on is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PackageInfo services = new PackageInfo();
        services.packageName = "com.huawei.hwid";
        // Installing this package makes the phone look as if it has the push services.
        shadowOf(app.getPackageManager()).installPackage(services);
        String username = Members.signUp(activity);
        activity.memberSettings();
        Members.view(activity, "settings-notifications").performClick();
        AppHost.settle();
        // The push row is found by its localized title, then its confirmation dialog is accepted.
        AppHost.tap(activity, PushCopy.title(activity.lang));
        positive();
        AppHost.until(() -> Accounts.pushToken(username) != null);
        return username;
    }

    private static JSONObject request(String title) throws Exception {
        // A pending sell request with a title, no photos and no review notes; each call gets a
        // fresh random id.
        return new JSONObject().put("id", Sessions.hex(16)).put("kind", "sell").put("status", "pending")
                .put("details", new JSONObject().put("title", title).put("photos", new JSONArray()))
                .put("review_notes", new JSONArray());
    }

    private static void positive() {
        // Always acts on the latest dialog, then settles so the click's effects run before the
        // caller checks anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    private static String description(MainActivity activity, String tag) {
        // String.valueOf turns a missing description into "null" instead of throwing.
        return String.valueOf(Members.view(activity, tag).getContentDescription());
    }

    private static String text(MainActivity activity, String tag) {
        return ((TextView) Members.view(activity, tag)).getText().toString();
    }

    private static Switch switchOf(View view) {
        // Depth-first: returns the first Switch found, or null when the subtree has none.
        if (view instanceof Switch) return (Switch) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Switch found = switchOf(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
