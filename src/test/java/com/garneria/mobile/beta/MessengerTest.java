/*
 * Robolectric tests that drive MainActivity and ChatActivity through their screens against backend
 * state held in MessengerState, MarketState and Users, plus direct checks of AlertPlanner and
 * MessengerDrafts. Each screen test starts the app with AppHost.start, makes a member with
 * Members.signUp, reaches a chat through supportChat or started, then changes backend state (a
 * desk reply, a listing review) and polls with AppHost.until until the screen agrees. The app
 * never starts ChatActivity itself under Robolectric; started captures the launch intent and each
 * test builds the ChatActivity from it. The last two tests run the planner and the draft store
 * with no screens at all.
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
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import devicehost.DeviceKeyStore;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.MarketState;
import standin.MessengerState;
import standin.Users;

/** The messenger's jobs against the stand-in, and the rules of chat notices and draft writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessengerTest {
    /**
     * Two 32-character ids in the same lowercase-hex shape that startsChats checks for real rooms,
     * so the planner and draft tests treat them as valid rooms, unlike "not-a-room", which the
     * planner test expects to be skipped.
     */
    private static final String R1 = "11111111111111111111111111111111", R2 = "22222222222222222222222222222222";

    /** Opens a support chat from the messages tab as a new member would, agreeing to messaging. */
    private static Intent supportChat(MainActivity activity) {
        AppHost.tap(activity, "Messages");
        AppHost.tap(activity, "Chat with support");
        // The messaging consent prompt appears asynchronously after the tap, so Agree is only
        // tapped once its text is on screen.
        AppHost.until(() -> AppHost.shows(activity, "Turn on messaging"));
        AppHost.tap(activity, "Agree");
        // Returns the intent the app asked to launch, whose "room" extra names the new support
        // room; callers build the ChatActivity themselves.
        return started(activity);
    }

    private static Intent started(MainActivity activity) {
        // Peeking first lets the poll wait without consuming the recorded start;
        // getNextStartedActivity then removes it, so a later call sees only the next launch.
        AppHost.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String badge(MainActivity activity) {
        TextView badge = activity.getWindow().getDecorView().findViewWithTag("nav-unread");
        // A hidden badge reads as "", so an empty result means no unread count is shown.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void inboxShowsTheDeskReplyWithUnreadBadgeUntilRead() throws Exception {
        MainActivity activity = AppHost.start();
        Members.signUp(activity);
        Intent chat = supportChat(activity);
        // Adds the desk's answer straight into backend state; refresh(true) is what makes the
        // inbox fetch it.
        MessengerState.reply(chat.getStringExtra("room"), "Your parcel left today");
        activity.messenger().refresh(true);
        AppHost.until(() -> AppHost.shows(activity, "Your parcel left today"));
        assertEquals("1", badge(activity));
        // Opening the thread (create, start, resume) is what marks the reply read on the backend;
        // the badge only clears after the following inbox refresh picks that up.
        Robolectric.buildActivity(ChatActivity.class, chat).setup();
        AppHost.settle();
        activity.messenger().refresh(true);
        AppHost.until(() -> badge(activity).isEmpty());
    }

    @Test
    public void startsChatsWithSupportAndWithASellerFromTheDirectory() throws Exception {
        MainActivity activity = AppHost.start();
        String seller = Members.signUp(activity);
        // Gives the seller an accepted listing before signing out, ahead of the buyer looking them
        // up under Merchants.
        publish(activity, seller, "Kelly 28 in gold Togo", "");
        signOut(activity);
        String buyer = Members.signUp(activity);
        assertTrue(supportChat(activity).getStringExtra("room").matches("[a-f0-9]{32}"));
        activity.messenger().menu();
        AppHost.tap(activity, "Merchants");
        AppHost.until(() -> AppHost.shows(activity, seller));
        AppHost.tap(activity, seller);
        Intent intent = started(activity);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Typing before the chat has finished restoring and before messaging is accepted would
        // race the composer's own setup.
        AppHost.until(() -> !chat.restoring && chat.accepted);
        chat.composer.setText("Is it still available?");
        chat.send.performClick();
        AppHost.until(() -> chat.messages.size() == 1);
        // The message waits unread in the seller's inbox, under the buyer's name.
        JSONObject room = MessengerState.rooms(Users.find(seller)).getJSONObject(0);
        assertEquals(intent.getStringExtra("room"), room.getString("id"));
        assertEquals("Customer " + buyer, room.getString("peer_name"));
        assertEquals(1, room.getInt("unread"));
        assertEquals("Is it still available?", room.getJSONObject("last").getString("text"));
    }

    @Test
    public void chatThreadSendsTextAndPhotoAndKeepsTheDraft() throws Exception {
        MainActivity activity = AppHost.start();
        Members.signUp(activity);
        Intent intent = supportChat(activity);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = controller.get();
        AppHost.until(() -> !chat.restoring && chat.accepted);
        chat.composer.setText("Is my order shipped?");
        chat.send.performClick();
        // Waiting for the composer to empty as well confirms the send finished, not just that the
        // message was listed.
        AppHost.until(() -> chat.messages.size() == 1 && chat.composer.getText().length() == 0);
        File file = new File(chat.getCacheDir(), "chat-photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(AppHost.jpeg(640, 480, 0x3060a0));
        }
        // Feeds the cached JPEG back as if the photo picker returned it, calling onActivityResult
        // directly with the file's Uri.
        chat.onActivityResult(ChatActivity.PICK, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppHost.until(() -> chat.photos.size() == 1);
        chat.send.performClick();
        AppHost.until(() -> chat.messages.size() == 2);
        // lastEntry gives the message under the highest key, here the photo message just sent.
        JSONArray photos = chat.messages.lastEntry().getValue().getJSONArray("photos");
        assertEquals(1, photos.length());
        // The thumbnail is keyed by the photo id from the message, so this waits for that image to
        // be fetched and decoded.
        AppHost.until(() -> chat.thumbnailCache.get(photos.optString(0)) != null);
        // The desk answers; the answer arrives in the thread and marks both messages read.
        MessengerState.reply(intent.getStringExtra("room"), "Yes, it left this morning");
        chat.refresh(true, false);
        AppHost.until(() -> chat.messages.size() == 3);
        assertEquals("Yes, it left this morning", chat.messages.lastEntry().getValue().getString("text"));
        // The assertion expects the peer's read marker to equal 3 once the thread holds the desk's
        // answer as its third message.
        assertEquals(3, chat.room.getLong("read_by_peer"));
        // A draft left unsent is back when the chat opens again.
        chat.composer.setText("Thanks, see you");
        controller.pause().stop().destroy();
        // The pause queued the draft's write on the closed chat's io thread; let it land.
        AppHost.settle();
        // Meanwhile the desk writes more than a page, so the reopened chat offers the older ones.
        for (int i = 0; i < 30; i++) MessengerState.reply(intent.getStringExtra("room"), "Update " + i);
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        AppHost.until(() -> !again.restoring);
        assertEquals("Thanks, see you", again.composer.getText().toString());
        // The toast text is the visible sign that the draft came from storage rather than from a
        // live composer.
        assertEquals("Unsent message restored", ShadowToast.getTextOfLatestToast());
        AppHost.until(() -> again.loadEarlier.getVisibility() == View.VISIBLE);
    }

    @Test
    public void notificationsTabSumsReportsAndShowsRequestUpdates() throws Exception {
        MainActivity activity = AppHost.start();
        String member = Members.signUp(activity);
        publish(activity, member, "Speedy 30 with strap", "Photos look good");
        for (int i = 0; i < 3; i++) {
            // For i = 0 the id is 28 zeros followed by "abc0" and the second value is 64 zeros;
            // each entry gets a distinct id of the same widths.
            String id = String.format("%032x", 0xabc0 + i);
            PrivateHistory.add(activity, id, String.format("%064x", i));
            // Only the first two entries get an analyzed result, which is why the summary must
            // read "Done 2 · Total 3".
            if (i < 2) PrivateHistory.result(activity, id, new JSONObject().put("schema", 2).put("id", id).put("status", "analyzed"));
        }
        // Forces a reload of the member's data so the notifications tab sees the listing accepted
        // above with its note.
        activity.refreshMember(true);
        AppHost.tap(activity, "Messages");
        AppHost.tap(activity, "Notifications");
        AppHost.until(() -> AppHost.shows(activity, "Photos look good"));
        assertTrue(AppHost.shows(activity, "Done 2 · Total 3"));
        assertTrue(AppHost.shows(activity, "Speedy 30 with strap"));
    }

    @Test
    public void syncJobPostsTheChatNotificationThePlannerChose() throws Exception {
        MainActivity activity = AppHost.start();
        // Without this grant the app could not post notifications on platform versions that
        // require the runtime permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String member = Members.signUp(activity);
        String room = supportChat(activity).getStringExtra("room");
        activity.messenger().refresh(true);
        // The inbox's first read primes the planner's cursor with the room.
        AppHost.until(() -> MessageAlerts.prefs(activity).getString("cursor-" + MessageAlerts.hash(member), "").contains(room));
        // The app goes to the background; the desk answers meanwhile and the periodic job runs.
        activity.messenger().pause();
        // Room markers are whole seconds: the answer comes in a later second than the room's start.
        Thread.sleep(1100);
        MessengerState.reply(room, "We found your parcel");
        runSyncJob();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Notices are tagged per member hash and room, so the search matches this room's notice
        // for this member only.
        String tag = "chat-" + MessageAlerts.hash(member) + "-" + room;
        assertTrue(Arrays.stream(manager.getActiveNotifications()).anyMatch(n -> tag.equals(n.getTag())));
        // The same data seen again raises no second notice.
        manager.cancelAll();
        runSyncJob();
        // The second run sees the same room marker the cursor already holds, so nothing new is
        // posted after cancelAll.
        assertEquals(0, manager.getActiveNotifications().length);
    }

    private static void runSyncJob() {
        MessageSyncJob job = Robolectric.buildService(MessageSyncJob.class).create().get();
        // The job finishes asynchronously, so the shadow's finished flag is polled rather than
        // assuming onStartJob did all the work.
        job.onStartJob(null);
        AppHost.until(() -> shadowOf(job).getIsJobFinished());
    }

    @Test
    public void buyingFromAProductPageOpensTheItemChat() throws Exception {
        MainActivity activity = AppHost.start();
        Members.signUp(activity);
        // One of the platform's own listings (no seller account), which the platform answers.
        JSONArray items = new NativeApi().platformCatalog(activity.lang, () -> true).getJSONArray("items");
        JSONObject item = null;
        // Scans from the start and stops at the first item lacking platform_owner; if none
        // qualifies, getJSONObject past the end throws and the test fails.
        for (int i = 0; item == null; i++) if (!items.getJSONObject(i).has("platform_owner")) item = items.getJSONObject(i);
        activity.product(item);
        AppHost.settle();
        AppHost.tap(activity, "Ask about buying");
        AppHost.until(() -> AppHost.shows(activity, "Turn on messaging"));
        AppHost.tap(activity, "Agree");
        Intent intent = started(activity);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // The chat header text is what shows the item chat opened and is handled by platform
        // assistance.
        AppHost.until(() -> AppHost.shows(chat, "Item chat · Platform assistance"));
        assertTrue(AppHost.shows(chat, item.getString("title")));
    }

    /** A listing of the signed-in member, sent through the app's client and accepted by the staff with a note. */
    private static void publish(MainActivity activity, String owner, String title, String note) throws Exception {
        // Uploads a generated 640 by 480 JPEG as the owner and keeps the returned media id for the
        // listing's photos.
        String media = activity.memberApi.upload(AppHost.jpeg(640, 480, 0x8a6d3b), activity.lang, owner).getJSONObject("media").getString("id");
        // The nonce is a random UUID with its hyphens removed, 32 hex characters, so each call is
        // a new request; photos is the JSON array serialized to a string, not a nested array.
        String id = activity.memberApi.submitSelling(new JSONObject().put("kind", "sell").put("nonce", UUID.randomUUID().toString().replace("-", ""))
                .put("display_title", title).put("brand", "Hermès").put("model", "Kelly").put("notes", title)
                .put("contact", owner + "@mail.example").put("asking_price", "90000").put("currency", "HKD")
                .put("price_mode", "fixed").put("photos", new JSONArray().put(media).toString()), activity.lang, owner)
                .getJSONObject("request").getString("id");
        // Accepts the request with the given note, which the notifications test later expects to
        // see on screen.
        MarketState.review(id, true, note);
    }

    private static void signOut(MainActivity activity) {
        activity.memberSettings();
        AppHost.settle();
        // Taps the label from memberText so the button text matches the app's current language.
        AppHost.tap(activity, activity.memberText("logout"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.until(() -> !activity.memberSigned());
        AppHost.settle();
    }

    /**
     * Builds a room in the shape the planner reads: id, unread count, official flag, peer name and
     * last.time as the marker.
     */
    private static JSONObject room(String id, long time, int unread, boolean official) throws Exception {
        return new JSONObject().put("id", id).put("unread", unread).put("official", official).put("peer_name", "Ann")
                .put("last", new JSONObject().put("time", time));
    }

    @Test
    public void alertPlannerPrimesThenNotifiesOnceSkippingOpenAndBadRooms() throws Exception {
        JSONObject cursor = new JSONObject();
        // The first poll only records.
        assertEquals(0, AlertPlanner.next(cursor, new JSONArray().put(room(R1, 100, 2, false)), "").length());
        assertEquals(100, cursor.getJSONObject("seen").getLong(R1));
        // A newer message notifies once, with the peer; an official room has no peer name.
        JSONArray rooms = new JSONArray().put(room(R1, 200, 1, false)).put(room(R2, 150, 1, true))
                .put(room("not-a-room", 300, 1, false));
        // R1 moved from 100 to 200 with unread messages; R2 is new to a primed cursor;
        // "not-a-room" is ignored, giving two notices.
        JSONArray notices = AlertPlanner.next(cursor, rooms, "");
        assertEquals(2, notices.length());
        assertEquals("Ann", notices.getJSONObject(0).getString("peer"));
        assertEquals("", notices.getJSONObject(1).getString("peer"));
        assertFalse(cursor.getJSONObject("seen").has("not-a-room"));
        // Running the same rooms again finds no marker beyond the cursor, so nothing repeats.
        assertEquals(0, AlertPlanner.next(cursor, rooms, "").length());
        // The open room and a read room get no notice, yet their cursor advances.
        rooms = new JSONArray().put(room(R1, 300, 1, false)).put(room(R2, 300, 0, true));
        // R1 is passed as the open room and R2 has unread 0, so neither notifies.
        assertEquals(0, AlertPlanner.next(cursor, rooms, R1).length());
        assertEquals(300, cursor.getJSONObject("seen").getLong(R1));
        assertEquals(300, cursor.getJSONObject("seen").getLong(R2));
        // Without last.time, updated_at is the marker.
        rooms = new JSONArray().put(new JSONObject().put("id", R1).put("unread", 1).put("updated_at", 400));
        // With no last object, updated_at 400 is compared against R1's stored 300 and yields a
        // notice.
        assertEquals(R1, AlertPlanner.next(cursor, rooms, "").getJSONObject(0).getString("room"));
    }

    @Test
    public void draftsKeepTheNewestWriteAndNeverReturnAfterClear() throws Exception {
        // Installs the device key store before any vault write in this test.
        DeviceKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        String owner = "drafts-owner", slot = "draft-" + R1;
        // Each next call draws a later generation for this owner and room, so first is older than
        // second.
        long first = MessengerDrafts.next(owner, R1), second = MessengerDrafts.next(owner, R1);
        MessengerDrafts.save(context, owner, R1, second, new JSONObject().put("text", "second"));
        // Saving the older generation after the newer one is dropped, so the vault keeps "second".
        MessengerDrafts.save(context, owner, R1, first, new JSONObject().put("text", "first"));
        assertEquals("second", MessengerVault.read(context, owner, slot).getString("text"));
        // The same generation may write again.
        MessengerDrafts.save(context, owner, R1, second, new JSONObject().put("text", "second again"));
        assertEquals("second again", MessengerVault.read(context, owner, slot).getString("text"));
        // A write drawn before a clear stays dropped; one drawn after it lands.
        long stale = MessengerDrafts.next(owner, R1);
        // The clear invalidates every generation drawn before it, including stale.
        MessengerDrafts.clear(context, owner, R1);
        MessengerDrafts.save(context, owner, R1, stale, new JSONObject().put("text", "stale"));
        assertNull(MessengerVault.read(context, owner, slot));
        // A generation drawn after the clear is newer than the clear and is written.
        MessengerDrafts.save(context, owner, R1, MessengerDrafts.next(owner, R1), new JSONObject().put("text", "fresh"));
        assertEquals("fresh", MessengerVault.read(context, owner, slot).getString("text"));
    }
}
