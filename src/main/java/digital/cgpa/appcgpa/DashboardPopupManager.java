/*
 * Fetches pending popups from three POST endpoints and shows them in one non-cancelable dialog as
 * a stack of cards: a front card plus up to two decorative ghost cards behind it. load() starts
 * the three requests, and each reply or failure counts down `pending`. The last one calls
 * showStack(), which filters and sorts the merged list, marks the popups as seen and builds the
 * dialog. After that, showFront(), closeFront() and the card button handlers share the `popups`
 * list, whose first entry is always the front card. Button actions are reported back through
 * record() and the caller's ActionHandler.
 */
package digital.cgpa.appcgpa;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads queued in-app popups for the dashboard and shows them as a stack: the
 * front card floats above ghost cards that peek out behind it. The primary
 * action, X or "Remind Later" dismisses the front card and reveals the next.
 * Mandatory popups can't be dismissed; other popups already shown this session
 * are not shown again (SHOWN set).
 */
public class DashboardPopupManager {

    /**
     * Called on every primary-button tap that gets past the `animating` guard. For mandatory
     * popups the card stays up; otherwise the card has already been removed from the stack and the
     * list when this runs.
     */
    public interface ActionHandler { void onPrimaryAction(Popup popup); }

    /**
     * One flat holder for every popup type; only the fields that type's card reads matter. Fields
     * absent from the JSON stay at the opt* defaults: empty strings, 0 or false.
     */
    public static class Popup {
        public String type;
        public long referenceId;
        public boolean mandatory;
        public String versionNumber, apkName;
        public List<String> patches = new ArrayList<>();
        public String amount, dueDate;
        public String formTitle, endDate;
        public int daysToDue;              // negative = days overdue (fee_overdue)
        public int coins, totalCoins;
        public String rewardDescription;
    }

    private static final String BASE_URL = "https://popups.example/app-api/";
    private static final String GET_API = "getPopupsAPI.php";
    private static final String FEEDBACK_API = "getFeedbackPopupAPI.php";
    private static final String SPECIAL_REWARD_API = "getSpecialRewardPopupAPI.php";

    // Late-fee fine shown on overdue fee popups: applies after a 7-day grace
    // period from the due date.
    private static final int LATE_FEE_AMOUNT = 50;
    private static final int LATE_FEE_GRACE_DAYS = 7;
    private static final String RECORD_API = "recordPopupActionAPI.php";

    /**
     * Caps the visible depth behind the front card. With five popups queued, only two ghosts are
     * drawn, and they shrink as the queue empties.
     */
    private static final int MAX_GHOSTS = 2;

    // Keys of non-mandatory popups already shown this app session.
    private static final Set<String> SHOWN = new HashSet<>();
    /**
     * Clearing the set lets the next load() show every non-mandatory popup again.
     */
    public static void resetSession() { SHOWN.clear(); }

    private final Activity activity;
    private final String uid;
    private final ActionHandler handler;
    private final RequestQueue queue;
    // One queue for every manager, so a dashboard created again adds no threads
    private static RequestQueue sharedQueue;
    private final float density;

    private final List<Popup> popups = new ArrayList<>();
    private final List<View> ghosts = new ArrayList<>();
    private int pending = 0;

    private Dialog dialog;
    private FrameLayout stackRoot;
    private View frontCard;
    private boolean animating = false;

    public DashboardPopupManager(Activity activity, String uid, ActionHandler handler) {
        this.activity = activity;
        this.uid = uid;
        this.handler = handler;
        // Built from the application context so the shared queue doesn't hold on to the first
        // activity passed in.
        if (sharedQueue == null) sharedQueue = Volley.newRequestQueue(activity.getApplicationContext());
        this.queue = sharedQueue;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    public void load() {
        // Without a user id nothing is requested, so `pending` stays 0 and no dialog is built.
        if (uid == null || uid.isEmpty()) return;
        // Stays 0 if the package lookup throws; that 0 is still sent to the main popup endpoint.
        int versionCode = 0;
        try {
            versionCode = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {}

        // Must be set before any fetch, because done() compares against it. The count of 3 matches
        // the three fetch calls below.
        pending = 3;
        fetch(GET_API, versionCode);
        fetch(FEEDBACK_API, null);
        fetch(SPECIAL_REWARD_API, null);
    }

    /**
     * Only the main endpoint gets `versionCode`; a null leaves the key out of the body entirely.
     */
    private void fetch(String api, @Nullable Integer versionCode) {
        try {
            JSONObject body = new JSONObject();
            body.put("studentUID", uid);
            if (versionCode != null) body.put("versionCode", versionCode);
            // Volley delivers both callbacks on the main thread, so `pending` and `popups` are
            // only touched there. A reply that fails to parse still counts as done.
            queue.add(new JsonObjectRequest(Request.Method.POST, BASE_URL + api, body,
                    response -> { parse(response); done(); },
                    error -> done()));
        } catch (Exception e) { e.printStackTrace(); done(); }
    }

    private void done() {
        pending--;
        // The stack opens only after all three endpoints have answered or failed. Their popups are
        // merged in whatever order the replies arrived.
        if (pending == 0) showStack();
    }

    private void parse(JSONObject response) {
        try {
            // Any status other than "success" adds nothing. A reply missing `data` or `popups`
            // throws into the catch and is skipped too.
            if (!"success".equals(response.optString("status"))) return;
            JSONArray arr = response.getJSONObject("data").getJSONArray("popups");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Popup p = new Popup();
                p.type = o.optString("type");
                p.referenceId = o.optLong("referenceId");
                p.mandatory = o.optBoolean("mandatory", false);
                p.versionNumber = o.optString("versionNumber");
                p.apkName = o.optString("apkName");
                p.amount = o.optString("amount");
                p.dueDate = o.optString("dueDate");
                p.formTitle = o.optString("formTitle");
                p.endDate = o.optString("endDate");
                p.daysToDue = o.optInt("daysToDue");
                p.coins = o.optInt("coins");
                p.totalCoins = o.optInt("totalCoins");
                p.rewardDescription = o.optString("rewardDescription");
                JSONArray patches = o.optJSONArray("patches");
                if (patches != null)
                    for (int j = 0; j < patches.length(); j++) p.patches.add(patches.getString(j));

                // Keys look like "fee_overdue:42". Mandatory popups bypass the seen-this-session
                // check, so they come back on every load.
                if (p.mandatory || !SHOWN.contains(p.type + ":" + p.referenceId))
                    popups.add(p);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Lower values sort to the front. A mandatory popup gets 0 whatever its type, so it always
     * leads the stack.
     */
    private int priority(Popup p) {
        if (p.mandatory) return 0;
        switch (p.type) {
            case "app_update": return 1;
            case "fee_overdue": return 2;
            case "fee_before_due": return 3;
            case "coin_reward": return 4;
            case "feedback": return 5;
            default: return 9;
        }
    }

    /**
     * Converts dp to whole pixels by truncation. At density 2.75, dp(12) = 33.0 → 33 px.
     */
    private int dp(float v) { return (int) (v * density); }

    private void showStack() {
        // The replies can arrive after the user has left the screen; building a Dialog on a
        // finishing activity would fail.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // A second load while the dialog is up doesn't open another dialog.
        if (dialog != null && dialog.isShowing()) return;

        // Drop popup types this manager can't render.
        popups.removeIf(p -> !(
                "app_update".equals(p.type) || "fee_before_due".equals(p.type) ||
                "fee_overdue".equals(p.type) || "feedback".equals(p.type) ||
                "coin_reward".equals(p.type)));
        if (popups.isEmpty()) return;
        // Collections.sort is stable, so popups with equal priority keep the order in which they
        // were parsed.
        Collections.sort(popups, (a, b) -> Integer.compare(priority(a), priority(b)));

        // Every queued non-mandatory popup is marked as seen now, including those lower in the
        // stack that the user never reaches.
        for (Popup p : popups) if (!p.mandatory) SHOWN.add(p.type + ":" + p.referenceId);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        stackRoot = new FrameLayout(activity);
        stackRoot.setClipChildren(false);
        stackRoot.setClipToPadding(false);
        // Example: four popups gives min(2, 3) = 2 ghosts and 24 dp of top padding. A single popup
        // gives 0 ghosts and no padding.
        int ghostCount = Math.min(MAX_GHOSTS, popups.size() - 1); // ghosts = extra popups
        // Top padding leaves room for the ghosts, which are shifted upward beyond the card's top
        // edge.
        stackRoot.setPadding(0, ghostCount * dp(12), 0, 0);
        dialog.setContentView(stackRoot);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90f);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Neither the back key nor an outside tap dismisses the dialog. Only closeFront() or the
        // primary button removes cards, and the dialog closes once the list runs out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The back key is always consumed. On key-up it acts like X, but only when the front popup
        // isn't mandatory and no close animation is running.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == android.view.KeyEvent.ACTION_UP && !animating) {
                    Popup first = popups.isEmpty() ? null : popups.get(0);
                    if (first != null && !first.mandatory) closeFront("closed");
                }
                return true;
            }
            return false;
        });

        // Back-most ghost first
        for (int depth = ghostCount; depth >= 1; depth--) {
            View g = new View(activity);
            g.setBackgroundResource(R.drawable.bg_popup_card);
            g.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            g.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                // Pivot at top centre: scaling narrows the ghost evenly from both sides and
                // shortens it from the bottom, so its top edge stays where the translation put it.
                v.setPivotX((r - l) / 2f);
                v.setPivotY(0);
            });
            // Depth 1: 12 dp up, scaleX 0.95, scaleY 0.98, alpha 0.85. Depth 2: 24 dp up, scaleX
            // 0.90, scaleY 0.96, alpha 0.60.
            g.setTranslationY(-depth * dp(12));   // peek up above the front card
            g.setScaleX(1f - depth * 0.05f);
            g.setScaleY(1f - depth * 0.02f);
            g.setAlpha(depth == 1 ? 0.85f : 0.60f);
            stackRoot.addView(g);
            // Inserting at index 0 while depth counts down leaves the list as [depth 1, depth 2].
            // Removing the last entry therefore drops the deepest ghost.
            ghosts.add(0, g);     // keep list in front-most-first order
        }

        showFront();
        dialog.show();
    }

    private void showFront() {
        // Skip popups that can't be rendered
        View card = null;
        // Popups whose card can't be built are dropped until one renders or the list is empty.
        while (!popups.isEmpty()) {
            card = buildCard(popups.get(0));
            if (card != null) break;
            popups.remove(0);
        }
        if (card == null) {          // nothing left to show — clean up
            try { dialog.dismiss(); } catch (Exception ignored) {}
            return;
        }

        // Remove excess ghosts (fade out) until tier matches remaining popups
        while (ghosts.size() > Math.min(MAX_GHOSTS, popups.size() - 1)) {
            View g = ghosts.remove(ghosts.size() - 1);
            g.animate().alpha(0f).setDuration(150).withEndAction(() -> stackRoot.removeView(g)).start();
        }
        // All ghosts match the front card's height
        card.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int h = b - t;
            for (View g : ghosts) {
                ViewGroup.LayoutParams lp = g.getLayoutParams();
                if (lp.height != h) { lp.height = h; g.setLayoutParams(lp); }
            }
        });

        frontCard = card;
        stackRoot.addView(card);
        card.setAlpha(0f);
        // The card starts 24 dp lower and fades in while sliding up over 220 ms.
        card.setTranslationY(dp(24));
        card.animate().alpha(1f).translationY(0).setDuration(220).start();
    }

    private void closeFront(String action) {
        // Ignores a repeated tap or back press while a card is already leaving.
        if (popups.isEmpty() || frontCard == null || animating) return;
        Popup p = popups.get(0);
        View card = frontCard;
        // The action is sent before the animation, so it goes out even if the dialog is torn down
        // mid-animation.
        record(p, action);
        animating = true;
        card.animate().alpha(0f).translationY(dp(40)).setDuration(180).withEndAction(() -> {
            stackRoot.removeView(card);
            // The list shrinks only after the fade ends. Until then popups.get(0) is still the
            // closing popup, which the `animating` flag protects.
            popups.remove(0);
            animating = false;
            showFront();
        }).start();
    }

    private View buildCard(Popup p) {
        boolean reward = "coin_reward".equals(p.type);
        // Coin rewards use their own layout; every other type shares the standard layout, which
        // bindStandard() fills in.
        View card = LayoutInflater.from(activity).inflate(
                reward ? R.layout.dialog_special_reward : R.layout.dialog_popup, stackRoot, false);

        TextView primary = card.findViewById(R.id.primaryButton);
        View close = card.findViewById(R.id.closeButton);
        View secondary = card.findViewById(R.id.secondaryButton);

        if (reward) {
            ((TextView) card.findViewById(R.id.rewardCoins)).setText("+" + p.coins + " Coins");
            ((TextView) card.findViewById(R.id.rewardTotalCoins)).setText(String.valueOf(p.totalCoins));
            ((TextView) card.findViewById(R.id.rewardDescription)).setText(
                    p.rewardDescription == null || p.rewardDescription.isEmpty()
                            ? "Special reward for your achievement!" : p.rewardDescription);
        } else {
            // Bind the standard popup; false = unknown type → don't render at all
            if (!bindStandard(card, p)) return null;
        }

        if (p.mandatory) {
            // Mandatory: no X, no "Remind Later"
            close.setVisibility(View.GONE);
            // The reward layout may have no secondary button, hence the null checks here and
            // below.
            if (secondary != null) secondary.setVisibility(View.GONE);
        } else {
            close.setOnClickListener(v -> closeFront("closed"));
            if (secondary != null) secondary.setOnClickListener(v -> closeFront("remind_later"));
        }

        primary.setOnClickListener(v -> {
            // Blocks the primary action while closeFront() is animating, when the front card and
            // popups.get(0) are about to change.
            if (animating) return;
            if (p.mandatory) {
                // Not recorded; the card stays on screen.
                handler.onPrimaryAction(p);
            } else {
                record(p, "opened");
                // Unlike closeFront(), this removes the card at once with no exit animation and no
                // `animating` flag. The next card then fades in through showFront().
                stackRoot.removeView(card);
                // Removes by identity, so it doesn't rely on this popup still being at index 0.
                popups.remove(p);
                handler.onPrimaryAction(p);
                showFront();   // reveal next popup as the stack gets shorter
            }
        });
        return card;
    }

    /** Binds a standard popup's text and visibility. Returns false for an
     *  unknown type so the popup is skipped. */
    private boolean bindStandard(View card, Popup p) {
        ImageView image = card.findViewById(R.id.popupImage);
        TextView title = card.findViewById(R.id.popupTitle);
        TextView message = card.findViewById(R.id.popupMessage);
        TextView extra = card.findViewById(R.id.popupExtraMessage);
        TextView primary = card.findViewById(R.id.primaryButton);
        View whatsNewCard = card.findViewById(R.id.whatsNewCard);
        LinearLayout whatsNewList = card.findViewById(R.id.whatsNewList);
        View duePill = card.findViewById(R.id.dueDatePill);
        TextView dueText = card.findViewById(R.id.dueDateText);
        View lateFeeNote = card.findViewById(R.id.lateFeeNote);
        TextView lateFeeText = card.findViewById(R.id.lateFeeText);

        // Each handled case sets the image, title, message and primary label, and shows only the
        // extra views it needs. Views left hidden are whatever the layout sets by default.
        switch (p.type) {
            case "app_update":
                image.setImageResource(R.drawable.popup_img_app_update);
                title.setText("App Update Available!");
                String versionLabel = "v" + p.versionNumber;
                message.setText(withBold("A new version (" + versionLabel
                        + ") is now available with exciting new features and performance improvements.", versionLabel));
                primary.setText("Update Now");
                // One row per patch string, in server order; the section stays hidden when there
                // are none.
                if (!p.patches.isEmpty()) {
                    whatsNewCard.setVisibility(View.VISIBLE);
                    LayoutInflater li = LayoutInflater.from(activity);
                    for (String patch : p.patches) {
                        View item = li.inflate(R.layout.item_popup_whats_new, whatsNewList, false);
                        ((TextView) item.findViewById(R.id.whatsNewText)).setText(patch);
                        whatsNewList.addView(item);
                    }
                }
                return true;

            case "fee_before_due":
                image.setImageResource(R.drawable.popup_img_fee_reminder);
                title.setText("Fee Reminder");
                message.setText(withBold("Your class fee of ₹" + p.amount + " is due soon.", "₹" + p.amount));
                duePill.setVisibility(View.VISIBLE);
                dueText.setText("Due Date: " + p.dueDate);
                extra.setVisibility(View.VISIBLE);
                extra.setText("Please clear your fees at the earliest.");
                primary.setText("Pay Now");
                return true;

            case "fee_overdue":
                image.setImageResource(R.drawable.popup_img_fee_reminder);
                title.setText("Fee Overdue");
                // `daysToDue` is negative for overdue fees, so -3 gives 3 and the text "overdue by
                // 3 days."
                int overdueDays = Math.abs(p.daysToDue);
                message.setText(withBold("Your class fee of ₹" + p.amount + " is overdue by " + overdueDays
                        + (overdueDays == 1 ? " day." : " days."), "₹" + p.amount));
                duePill.setVisibility(View.VISIBLE);
                dueText.setText("Due Date: " + p.dueDate);
                extra.setVisibility(View.VISIBLE);
                extra.setText("Please clear your fees at the earliest.");
                primary.setText("Pay Now");

                // Fine wording: within the 7-day grace period it's warned as
                // "will be applicable"; past the grace period it's already
                // "now applicable". Amount and date are bolded.
                Calendar deadline = Calendar.getInstance();
                // Today plus (grace − days overdue). At 3 days overdue that is 7 − 3 = 4 days
                // ahead. At 10 days overdue it is 3 days back, which is the original due date plus
                // 7 days.
                deadline.add(Calendar.DAY_OF_YEAR, LATE_FEE_GRACE_DAYS - overdueDays);
                String deadlineStr = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(deadline.getTime());
                String fee = "₹" + LATE_FEE_AMOUNT;
                // Exactly 7 days overdue still uses the future-tense wording, with today's date as
                // the deadline. From 8 days on, the past-tense wording is used.
                String fineMsg = overdueDays <= LATE_FEE_GRACE_DAYS
                        ? "Late fee fine of " + fee + " will be applicable\nif paid after " + deadlineStr + "."
                        : "Late fee fine of " + fee + " is now applicable\nas the payment deadline (" + deadlineStr + ") has passed.";
                // Both the fine amount and the date are bolded, and each occurrence is searched
                // for separately.
                lateFeeText.setText(withBold(fineMsg, fee, deadlineStr));
                lateFeeNote.setVisibility(View.VISIBLE);
                return true;

            case "feedback":
                image.setImageResource(R.drawable.popup_img_feedback);
                title.setText("Feedback Time! 📝");
                message.setText(withBold("Please share your feedback for \"" + p.formTitle + "\". It takes only a minute.", p.formTitle));
                duePill.setVisibility(View.VISIBLE);
                dueText.setText("Last Date: " + p.endDate);
                primary.setText("Give Feedback");
                return true;
        }
        // Any type without a case here makes buildCard() return null, so showFront() skips it.
        return false;   // unknown type — skip rendering
    }

    /** Bolds the first occurrence of each part within text (leaves the rest as-is). */
    private SpannableStringBuilder withBold(String text, String... parts) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        for (String part : parts) {
            // Example: for "Your class fee of ₹500 is due soon." with part "₹500", i is 18 and
            // characters 18–21 are bolded. A part that isn't found is skipped.
            int i = text.indexOf(part);
            if (i >= 0) sb.setSpan(new StyleSpan(Typeface.BOLD), i, i + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /**
     * Fire-and-forget: both the success reply and any error are ignored. Actions sent are
     * "opened", "closed" or "remind_later", keyed by user, type and reference id.
     */
    private void record(Popup p, String action) {
        try {
            JSONObject body = new JSONObject();
            body.put("studentUID", uid);
            body.put("type", p.type);
            body.put("referenceId", p.referenceId);
            body.put("action", action);
            queue.add(new JsonObjectRequest(Request.Method.POST, BASE_URL + RECORD_API, body,
                    r -> {}, e -> {}));
        } catch (Exception e) { e.printStackTrace(); }
    }
}
