/*
 * Robolectric tests for the app's on-device stores and size cap. They cover the bounded stream
 * read, the private case history and its stale-snapshot guard, the photo draft, the single running
 * listing transfer and the capped order action drafts. Before each test, setUp installs
 * DeviceKeyStore and takes the application context that every store call writes through.
 */
package com.garneria.mobile.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import devicehost.DeviceKeyStore;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the device stores and the size cap that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    private Context app;

    @Before
    public void setUp() {
        // Runs before every test, ahead of any store call.
        DeviceKeyStore.install();
        app = RuntimeEnvironment.getApplication();
    }

    /** A stream of n bytes that notes whether it was closed. */
    private static final class Tracked extends ByteArrayInputStream {
        final byte[] bytes;
        boolean closed;

        Tracked(int n) {
            super(new byte[n]);
            for (int i = 0; i < n; i++) buf[i] = (byte) i;
            bytes = buf.clone();
        }

        @Override public void close() { closed = true; }
    }

    /**
     * Thirty-two copies of one character, the shape of a case or order id; hex('a') is thirty-two
     * a's.
     */
    private static String hex(char c) {
        return String.valueOf(c).repeat(32);
    }

    /**
     * A 64-byte array that opens with the JPEG start marker FF D8 followed by FF. The fourth byte
     * is the seed so that photos differ, and the rest are zeros.
     */
    private static MediaPreparer.Photo photo(int seed, String source, double seconds) {
        byte[] jpeg = new byte[64];
        jpeg[0] = (byte) 0xff;
        jpeg[1] = (byte) 0xd8;
        jpeg[2] = (byte) 0xff;
        jpeg[3] = (byte) seed;
        return new MediaPreparer.Photo(jpeg, source, seconds);
    }

    // NativeApi.bounded

    @Test
    public void boundedReadsUpToItsCapAndClosesTheStream() throws Exception {
        // Exactly at the cap is accepted: 40,000 bytes with a cap of 40,000 come back whole and
        // the stream is closed.
        Tracked in = new Tracked(40_000);
        byte[] read = NativeApi.bounded(in, 40_000);
        assertArrayEquals(in.bytes, read);
        assertTrue(in.closed);
    }

    @Test
    public void boundedRefusesPastItsCapWithIOExceptionOnly() {
        // Each read of the endless stream returns the full length asked for. Asking past 1,000,000
        // bytes throws AssertionError, which the catch does not take, so bounded must stop near
        // the cap. A null stream must also fail with IOException.
        Tracked over = new Tracked(40_001);
        long[] served = {0};
        InputStream endless = new InputStream() {
            @Override public int read() { return 0; }

            @Override public int read(byte[] b, int off, int len) {
                if ((served[0] += len) > 1_000_000) throw new AssertionError("read on past the cap");
                return len;
            }
        };
        for (InputStream in : new InputStream[] {over, endless, null}) {
            try {
                NativeApi.bounded(in, 40_000);
                fail("accepted past the cap");
            } catch (IOException expected) {
            }
        }
        // The over-cap stream is closed even though the read was refused.
        assertTrue(over.closed);
    }

    // PrivateHistory

    @Test
    public void historyListsNewestFirstWithoutDuplicates() throws Exception {
        // Adds a, b, c and a again; the second a moves to the front instead of being duplicated,
        // giving a, c, b.
        for (char c : "abca".toCharArray()) PrivateHistory.add(app, hex(c), "");
        JSONArray items = PrivateHistory.read(app);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) ids.add(items.getJSONObject(i).getString("id"));
        assertEquals(Arrays.asList(hex('a'), hex('c'), hex('b')), ids);
    }

    private static JSONObject report(String id, String status) throws Exception {
        return new JSONObject().put("schema", 2).put("id", id).put("status", status);
    }

    @Test
    public void historyTakesNoResultOverANewerOne() throws Exception {
        String id = hex('d');
        PrivateHistory.add(app, id, "");
        // This snapshot is taken before the "analyzing" result, so it is stale for the two calls
        // below. With it, resultIfCurrent returns the current record unchanged and
        // syncErrorIfCurrent adds nothing.
        JSONObject stale = PrivateHistory.find(app, id);
        PrivateHistory.result(app, id, report(id, "analyzing"));
        assertEquals("analyzing", PrivateHistory.resultIfCurrent(app, id, stale, report(id, "queued")).getString("status"));
        PrivateHistory.syncErrorIfCurrent(app, id, stale, "connection");
        JSONObject current = PrivateHistory.find(app, id);
        assertEquals("analyzing", current.getString("status"));
        assertFalse(current.has("sync_error"));
        // With a snapshot of the current record the update applies and is stored.
        assertEquals("analyzed", PrivateHistory.resultIfCurrent(app, id, current, report(id, "analyzed")).getString("status"));
        assertEquals("analyzed", PrivateHistory.find(app, id).getString("status"));
    }

    @Test
    public void historyRefusesAnotherCasesResult() throws Exception {
        String id = hex('e');
        PrivateHistory.add(app, id, "");
        try {
            // A report whose id is another case's is refused with IOException, and no result is
            // stored.
            PrivateHistory.result(app, id, report(hex('f'), "analyzed"));
            fail("took another case's result");
        } catch (IOException expected) {
        }
        assertFalse(PrivateHistory.find(app, id).has("result"));
    }

    // DraftStore

    @Test
    public void draftComesBackAsSavedUntilCleared() throws Exception {
        List<MediaPreparer.Photo> photos = new ArrayList<>(Arrays.asList(photo(1, "camera", 0), photo(2, "video", 1.5)));
        photos.get(1).label = "front";
        // The snapshot is taken before the label changes to "back", and the draft reads back
        // "front", so the snapshot does not share the live photos' labels.
        List<MediaPreparer.Photo> saved = DraftStore.snapshot(photos);
        photos.get(1).label = "back";
        // One second in the past, so reading back this exact value shows saveAt stores the given
        // time and not the time of saving.
        long marker = System.currentTimeMillis() - 1000;
        DraftStore.saveAt(app, "m@x.example", saved, true, false, marker);
        DraftStore.State state = DraftStore.read(app);
        assertEquals("m@x.example", state.email);
        assertEquals(marker, state.time);
        assertTrue(state.confirm);
        assertFalse(state.uncertain);
        assertEquals(2, state.photos.size());
        MediaPreparer.Photo second = state.photos.get(1);
        assertArrayEquals(photos.get(1).jpeg, second.jpeg);
        assertEquals("video", second.source);
        assertEquals(1.5, second.seconds, 0);
        assertEquals("front", second.label);
        assertNull(state.photos.get(0).label);
        // A continuation with an empty email adds the case id and request id to the saved photos
        // and sets uncertain.
        DraftStore.saveContinuation(app, "", saved, false, true, hex('c'), "req-1");
        state = DraftStore.read(app);
        assertEquals(hex('c'), state.caseId);
        assertEquals("req-1", state.requestId);
        assertTrue(state.uncertain);
        DraftStore.clear(app);
        assertNull(DraftStore.read(app));
    }

    // ListingTransfer

    private static JSONObject request(String nonce) throws Exception {
        return new JSONObject().put("nonce", nonce);
    }

    @Test
    public void secondSubmitWhileOneRunsIsRefused() throws Exception {
        // get() without create() gives an activity that has not gone through onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        String owner = "hr-seller";
        List<MediaPreparer.Photo> photos = Arrays.asList(photo(1, "camera", 0));
        ListingTransfer.submit(activity, owner, "en", request(hex('a')), new JSONObject(), photos, new HashMap<>());
        try {
            assertTrue(ListingTransfer.active());
            // Both a fresh nonce and the running one's nonce are refused with
            // IllegalStateException, and the stored transfer keeps the first nonce.
            for (char nonce : "ab".toCharArray()) {
                try {
                    ListingTransfer.submit(activity, owner, "en", request(hex(nonce)), new JSONObject(), photos, new HashMap<>());
                    fail("second submit taken");
                } catch (IllegalStateException expected) {
                }
            }
            assertEquals(hex('a'), TransferStore.read(app, owner).getString("nonce"));
        } finally {
            // Ends the running transfer before its first upload, so no other test sees it active.
            ListingTransfer.pause();
            ListingTransfer.execute(app, owner, "en", null);
        }
        assertFalse(ListingTransfer.active());
    }

    // OrderActionDraft

    private static OrderActionDraft.Scope scope(String owner, String action, int target, int revision) {
        // The target becomes 32 lowercase hex digits, for example 7 gives thirty-one zeros then 7;
        // the second field is always hex('5').
        return new OrderActionDraft.Scope(owner, hex('5'), action, String.format("%032x", target), revision);
    }

    @Test
    public void orderRecordsStopAtTheDeviceCapacity() throws Exception {
        // Fills the store to CAPACITY with distinct targets of one owner. The next record, from
        // another owner, must throw CapacityException and leave nothing stored, while an existing
        // record can still be overwritten.
        for (int i = 0; i < OrderActionDraft.CAPACITY; i++) {
            OrderActionDraft.Scope each = scope("hr-a", "respond", i, 0);
            assertTrue(OrderActionDraft.save(app, each, OrderActionDraft.activate(each), OrderActionDraft.form()));
        }
        OrderActionDraft.Scope other = scope("hr-b", "respond", 100, 0);
        try {
            OrderActionDraft.save(app, other, OrderActionDraft.activate(other), OrderActionDraft.form());
            fail("a record past capacity was stored");
        } catch (OrderActionDraft.CapacityException expected) {
        }
        assertFalse(OrderActionDraft.exists(app, other));
        OrderActionDraft.Scope first = scope("hr-a", "respond", 0, 0);
        assertTrue(OrderActionDraft.save(app, first, OrderActionDraft.activate(first),
                OrderActionDraft.form().put("text", "still editable")));
    }

    @Test
    public void shipAndReceiveCarryARevision() throws Exception {
        JSONObject ship = new JSONObject().put("id", String.format("%032x", 1)).put("nonce", hex('9'))
                .put("carrier", "Post").put("tracking", "T1");
        // putOpt with null leaves the key out, so the cases are: no revision, -1, and the string
        // "3". Each must throw, while the integer 3 passes.
        for (Object revision : new Object[] {null, -1, "3"}) {
            try {
                OrderActionDraft.validate(scope("hr", "ship", 1, 0), new JSONObject(ship.toString()).putOpt("revision", revision));
                fail("ship taken with revision " + revision);
            } catch (IOException | org.json.JSONException expected) {
            }
        }
        OrderActionDraft.validate(scope("hr", "ship", 1, 0), ship.put("revision", 3));
        JSONObject receive = new JSONObject().put("id", String.format("%032x", 1)).put("nonce", hex('9'));
        try {
            // receive needs a revision, but return passes without one once it has a reason.
            OrderActionDraft.validate(scope("hr", "receive", 1, 0), receive);
            fail("receive taken without a revision");
        } catch (IOException | org.json.JSONException expected) {
        }
        OrderActionDraft.validate(scope("hr", "return", 1, 0), receive.put("reason", "Damaged"));
    }

    @Test
    public void storedDraftKeepsItsBaseRevisionUntilNext() throws Exception {
        OrderActionDraft.Scope opened = scope("hr-r", "ship", 7, 7);
        // Before any save, read gives the scope's revision as base. After a save, reopening at 9
        // still reads 7, and only next with 9 moves it to 9.
        assertEquals(7, OrderActionDraft.read(app, opened).getInt("base_revision"));
        assertTrue(OrderActionDraft.save(app, opened, OrderActionDraft.activate(opened), OrderActionDraft.form()));
        OrderActionDraft.Scope reopened = scope("hr-r", "ship", 7, 9);
        assertEquals(7, OrderActionDraft.read(app, reopened).getInt("base_revision"));
        OrderActionDraft.next(app, reopened, OrderActionDraft.activate(reopened), OrderActionDraft.form(), 9);
        assertEquals(9, OrderActionDraft.read(app, reopened).getInt("base_revision"));
    }
}
