/*
 * Builds the Android view sections of a membership growth screen from JSON state: a points and
 * check-in summary, the growth rules, pending purchase credits, tier benefits, the service level
 * and family seats. Each static builder returns a vertical LinearLayout with a string tag and
 * fills it with localized lines, using c as the language code for every lookup. Buttons only
 * invoke the Runnable or FamilyActions callbacks the caller passes in; nothing here changes the
 * JSON. The builders share no state, so they can be called in any order.
 */
package com.garneria.mobile.beta;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class MemberConsumptionView {
    private MemberConsumptionView() {}

    /**
     * Every label in this class goes through this lookup, except the base benefits line in rules,
     * which reads MemberDetailCopy directly.
     */
    private static String t(String c, String key) {
        return MemberConsumptionCopy.t(c, key);
    }

    /**
     * Callbacks for the family section buttons. create is bound to invite and accept to accept.
     * revoke receives the issued seat's JSON object, for both cancelling an invite and revoking a
     * seat. leave receives the "received" object.
     */
    interface FamilyActions {
        void create();
        void accept();
        void revoke(JSONObject seat);
        void leave(JSONObject seat);
    }

    private static int dpToPixels(Activity a, int v) { return MaisonMembership.dp(a, v); }
    private static LinearLayout column(Activity a) { return MaisonMembership.col(a); }
    private static TextView text(Activity a, String c, String value, int sp, boolean bold) { return MaisonMembership.text(a, c, value, sp, bold); }
    /**
     * Secondary text is 12sp, not bold and grey, and MaisonMembership.space adds it to root with
     * the given spacing.
     */
    private static void paragraph(Activity a, String c, LinearLayout root, String value, int spacing) {
        TextView view = text(a, c, value, 12, false);
        view.setTextColor(0xFF66636E);
        MaisonMembership.space(a, root, view, spacing);
    }
    /**
     * Buttons get a 48dp minimum height and may wrap onto several lines, so long translated labels
     * are not cut off.
     */
    private static Button action(Activity a, String text, Runnable run) {
        Button button = InnerControls.button(a, text, false, run);
        button.setMinHeight(dpToPixels(a, 48));
        button.setSingleLine(false);
        return button;
    }

    /**
     * Once header, points and own tier are added, an unready state returns early, which leaves out
     * next tier, streak, award and the check-in button.
     */
    static View progress(Activity a, String c, JSONObject state, Runnable checkin) {
        LinearLayout root = column(a);
        root.setTag("club-growth-summary");
        root.setPadding(dpToPixels(a, 6), dpToPixels(a, 16), dpToPixels(a, 6), dpToPixels(a, 16));

        root.addView(text(a, c, t(c, "growth"), 12, true));
        TextView points = text(a, c, MaisonMembership.growthAmount(c, state), 30, true);
        points.setTag("member-growth-points");
        MaisonMembership.space(a, root, points, 4);
        paragraph(a, c, root,
                t(c, "ownTier") + " · " + MaisonMembership.tier(a, c,
                        MemberConsumptionState.ownTier(state)), 5);
        if (!MemberConsumptionState.ready(state)) {
            paragraph(a, c, root, t(c, "notReady"), 9);
            return root;
        }
        // Tier 3 counts as the top and shows no remaining distance; lower tiers show the
        // toNextMilli value formatted by points.
        paragraph(a, c, root, MemberConsumptionState.ownTier(state) == 3 ? t(c, "top")
                : t(c, "next") + " · " + MemberConsumptionState.points(c,
                        MemberConsumptionState.toNextMilli(state)), 5);
        // A missing preserved_tier reads as 0, so the retained note is left out.
        if (state.optInt("preserved_tier") > 0) {
            paragraph(a, c, root, t(c, "retained"), 7);
        }
        paragraph(a, c, root, t(c, "streak") + " · "
                + MemberConsumptionState.integer(c, Math.max(0, state.optInt("checkin_streak_days")))
                + " " + t(c, "dayUnit"), 12);

        boolean checked = state.optBoolean("checked_in");
        // A negative award is clamped to 0, and the award line and the enabled button both need it
        // to be above 0. Example: checked_in false with award 0 gives no award line and a disabled
        // "checkin" button.
        long award = Math.max(0, state.optLong("checkin_today_award_points"));
        if (!checked && award > 0) {
            paragraph(a, c, root, t(c, "todayAward") + " · +"
                    + MemberConsumptionState.integer(c, award) + " · "
                    + MemberConsumptionState.multiplier(c, MemberConsumptionState.benefitTier(state)), 4);
        }
        Button checkIn = action(a, t(c, checked ? "checked" : "checkin"), checkin);
        checkIn.setTag("club-checkin");
        checkIn.setEnabled(!checked && award > 0);
        MaisonMembership.space(a, root, checkIn, 8);
        return root;
    }

    /**
     * The state argument is not read, so this section is the same for every member.
     */
    static View rules(Activity a, String c, JSONObject ignored) {
        LinearLayout root = column(a);
        root.setTag("club-growth-paths");
        root.setPadding(dpToPixels(a, 6), 0, dpToPixels(a, 6), dpToPixels(a, 16));
        paragraph(a, c, root, t(c, "checkinRule"), 4);
        paragraph(a, c, root, t(c, "purchaseRule"), 14);
        StringBuilder multipliers = new StringBuilder(t(c, "multiplier") + " · ");
        // Tiers 0 to 3 are joined with " / ", each shown as its tier name followed by its
        // multiplier.
        for (int index = 0; index < 4; index++) {
            if (index > 0) multipliers.append(" / ");
            multipliers.append(MaisonMembership.tier(a, c, index)).append(' ')
                    .append(MemberConsumptionState.multiplier(c, index));
        }
        paragraph(a, c, root, multipliers.toString(), 12);
        paragraph(a, c, root, t(c, "example"), 14);
        paragraph(a, c, root, t(c, "thresholds"), 14);
        paragraph(a, c, root, MemberDetailCopy.t(c, "baseBenefits"), 14);
        return root;
    }

    static View pending(Activity a, String c, JSONObject state) {
        LinearLayout root = column(a);
        root.setTag("member-pending-credit");
        root.setPadding(dpToPixels(a, 6), 0, dpToPixels(a, 6), dpToPixels(a, 12));
        paragraph(a, c, root, t(c, "pendingBody"), 4);
        // Only positive counts are shown, and a missing or non-numeric count reads as 0. Lines
        // follow the JSONObject's key iteration order, which is not sorted.
        JSONObject reasons = state.optJSONObject("consumption_pending_reasons");
        if (reasons != null) {
            Iterator<String> keys = reasons.keys();
            while (keys.hasNext()) {
                String reason = keys.next();
                int count = Math.max(0, reasons.optInt(reason));
                if (count > 0) {
                    paragraph(a, c, root, t(c, MemberConsumptionState.pendingKey(reason))
                            + " · " + MemberConsumptionState.integer(c, count), 10);
                }
            }
        }
        return root;
    }

    static View tierBenefits(Activity a, String c, int ownTier) {
        // The raw tier is first normalized by MemberConsumptionState.tier, and that value drives
        // the multiplier, the seats and the service label.
        int tier = MemberConsumptionState.tier(ownTier);
        LinearLayout root = column(a);
        root.setTag("club-benefit-overview");
        root.setPadding(dpToPixels(a, 6), dpToPixels(a, 8), dpToPixels(a, 6), dpToPixels(a, 12));
        TextView multiplier = text(a, c, t(c, "multiplier") + " · "
                + MemberConsumptionState.multiplier(c, tier), 17, true);
        multiplier.setTag("member-tier-multiplier");
        root.addView(multiplier);

        int seats = MemberConsumptionState.familyCapacity(tier);
        if (seats > 0) {
            paragraph(a, c, root, t(c, "family") + " · " + seats, 8);
        }
        // Tier 2 or higher gives "advisor" and tier 1 gives "priority", so tier 1 shows
        // "priority".
        paragraph(a, c, root, t(c, tier >= 2 ? "advisor" : tier >= 1 ? "priority" : "standard"), 8);
        paragraph(a, c, root, t(c, "preview"), 8);
        return root;
    }

    static View services(Activity a, String c, JSONObject state) {
        LinearLayout root = column(a);
        root.setTag("member-service-entitlements");
        JSONObject care = state.optJSONObject("care_entitlements");
        boolean ready = MemberConsumptionState.ready(state);
        // Unready state or missing care_entitlements falls back to "standard", and
        // dedicated_advisor wins over priority_support when both are true.
        String service = !ready ? t(c, "standard")
                : care != null && care.optBoolean("dedicated_advisor") ? t(c, "advisor")
                : care != null && care.optBoolean("priority_support") ? t(c, "priority")
                : t(c, "standard");
        root.addView(text(a, c, service, 14, true));
        paragraph(a, c, root, t(c, "serviceNote"), 7);
        return root;
    }

    static View family(Activity a, String c, JSONObject family, FamilyActions actions) {
        LinearLayout root = column(a);
        root.setTag("member-family-seats");
        root.setPadding(dpToPixels(a, 6), 0, dpToPixels(a, 6), dpToPixels(a, 14));
        paragraph(a, c, root, t(c, "familyRule"), 4);
        paragraph(a, c, root, t(c, "familyPrivacy"), 10);
        // Rule and privacy text always appear, and without a ready family payload only
        // "unavailable" follows them.
        if (family == null || !family.optBoolean("ready")) {
            paragraph(a, c, root, t(c, "unavailable"), 10);
            return root;
        }

        JSONArray issued = family.optJSONArray("issued");
        // Shown as "reserved / capacity", for example "2 / 3", with negative values clamped to 0.
        int capacity = Math.max(0, family.optInt("capacity"));
        int reserved = Math.max(0, family.optInt("reserved_seats"));
        paragraph(a, c, root, t(c, "family") + " · " + reserved + " / " + capacity, 14);
        if (issued == null || issued.length() == 0) {
            paragraph(a, c, root, t(c, "emptySeats"), 9);
        }
        // Null entries are skipped but still use up an index, so numbers and tags follow array
        // position: [seat, null, seat] shows Person 1 and Person 3.
        for (int index = 0; issued != null && index < issued.length(); index++) {
            JSONObject seat = issued.optJSONObject(index);
            if (seat == null) continue;
            String state = seat.optString("state");
            LinearLayout row = column(a);
            row.setTag("member-family-issued-" + index);
            row.setPadding(0, dpToPixels(a, 12), 0, dpToPixels(a, 12));
            row.addView(text(a, c, t(c, "person") + " " + (index + 1) + " · "
                    + status(c, state), 13, true));
            // Pending seats show the invite acceptance deadline, and every other seat shows its
            // expiry.
            expiry(a, c, row, seat, "pending".equals(state));
            // These four states get a removal button. Pending is labelled "cancelInvite", but both
            // labels call revoke with this seat.
            if ("pending".equals(state) || "active".equals(state)
                    || "principal_not_eligible".equals(state)
                    || "capacity_suspended".equals(state)) {
                Button removal = action(a, t(c, "pending".equals(state) ? "cancelInvite" : "revoke"),
                        () -> actions.revoke(seat));
                removal.setTag("member-family-revoke-" + index);
                MaisonMembership.space(a, row, removal, 6);
            }
            root.addView(row);
            SocialUi.line(a, root, 0, 0);
        }

        // Invite appears only when capacity is positive and is disabled once reserved reaches
        // capacity, as at 3 / 3.
        if (capacity > 0) {
            Button invite = action(a, t(c, "invite"), actions::create);
            invite.setTag("member-family-invite");
            invite.setEnabled(reserved < capacity);
            MaisonMembership.space(a, root, invite, 12);
            paragraph(a, c, root, t(c, "inviteNote"), 6);
        }
        JSONObject received = family.optJSONObject("received");
        if (received != null) {
            paragraph(a, c, root, t(c, "received") + " · "
                    + status(c, received.optString("state")), 14);
            expiry(a, c, root, received, false);
            // A received seat can be left unless it is revoked.
            if (!"revoked".equals(received.optString("state"))) {
                Button leave = action(a, t(c, "leave"), () -> actions.leave(received));
                leave.setTag("member-family-leave");
                MaisonMembership.space(a, root, leave, 6);
            }
        }
        // Accept is added on every ready payload, whether or not anything was received.
        Button accept = action(a, t(c, "accept"), actions::accept);
        accept.setTag("member-family-accept");
        MaisonMembership.space(a, root, accept, 10);
        return root;
    }

    /**
     * "revoked" and "left" share one label, and so do the two suspension states. An unknown or
     * empty state reads "unavailable".
     */
    private static String status(String c, String state) {
        if ("pending".equals(state)) return t(c, "invited");
        if ("active".equals(state)) return t(c, "active");
        if ("revoked".equals(state) || "left".equals(state)) return t(c, "revoked");
        if ("expired".equals(state)) return t(c, "expired");
        if ("principal_not_eligible".equals(state)
                || "capacity_suspended".equals(state)) return t(c, "suspended");
        return t(c, "unavailable");
    }

    /**
     * The timestamp is in seconds and is multiplied by 1000 for Date. Zero, negative and values
     * where ×1000 would overflow a long are skipped, and the date is formatted MEDIUM in the
     * market locale.
     */
    private static void expiry(Activity a, String c, LinearLayout root,
            JSONObject seat, boolean pending) {
        long expires = seat.optLong(pending ? "invite_expires_at" : "expires_at");
        if (expires <= 0 || expires >= Long.MAX_VALUE / 1000) return;
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM,
                MarketPresentation.locale(c)).format(new Date(expires * 1000));
        paragraph(a, c, root, t(c, pending ? "acceptBy" : "validUntil") + " · " + date, 5);
    }
}
