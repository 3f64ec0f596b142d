package digital.cgpa.appcgpa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

/**
 * Status timeline drawn as circles connected by lines.
 *
 * Normal flow:   Requested -> Accepted -> Collect Reward -> Delivered
 * Terminal flow: Requested -> Rejected / Cancelled   (2 circles)
 *
 * The first circle sits on the left and each subsequent step moves toward
 * the right. Each circle is connected to the next by a straight line:
 * green for completed segments, grey for upcoming segments.
 *
 * Labels are rendered above/below the circles in alternating order,
 * with the dates on the opposite side.
 */
public class RewardTimelineView extends View {

    // Terminal states
    public static final int TERMINAL_NONE = 0;
    public static final int TERMINAL_REJECTED = 1;
    public static final int TERMINAL_CANCELLED = 2;

    private static final String[] LABELS =
            {"Requested", "Accepted", "Collect Reward", "Delivered"};
    private final String[] dates = new String[4];

    private static final int COLOR_PENDING = 0xFFDDE2E8;
    private static final int COLOR_MUTED = 0xFF9AA3AE;
    private static final int COLOR_CANCELLED = 0xFF8A8F98;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float dp;
    private final int colorGreen;
    private final int colorError;
    private final int colorTextPrimary;

    private int currentStep = 0;
    private int terminal = TERMINAL_NONE;

    public RewardTimelineView(Context context) {
        this(context, null);
    }

    public RewardTimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RewardTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dp = context.getResources().getDisplayMetrics().density;
        colorGreen = ContextCompat.getColor(context, R.color.rw_success);
        colorError = ContextCompat.getColor(context, R.color.rw_error);
        colorTextPrimary = ContextCompat.getColor(context, R.color.rw_text_primary);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3 * dp);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint.setStyle(Paint.Style.FILL);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * dp);
        ringPaint.setColor(COLOR_PENDING);

        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(2 * dp);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStrokeJoin(Paint.Join.ROUND);
        iconPaint.setColor(Color.WHITE);

        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextSize(sp(12));

        datePaint.setTextAlign(Paint.Align.CENTER);
        datePaint.setTextSize(sp(10));
        datePaint.setColor(COLOR_MUTED);
    }

    /**
     * Set the state of the timeline.
     *
     * @param step       Index of the active stage, clamped to the number of steps.
     * @param terminal   {@link #TERMINAL_NONE}, {@link #TERMINAL_CANCELLED}, or
     *                   {@link #TERMINAL_REJECTED}.
     * @param createdAt  Timestamp of when the request was created
     * @param updatedAt  Timestamp of the last status update
     */
    public void setData(int step, int terminal, String createdAt, String updatedAt) {
        // Assigned before the clamp because getStepCount() reads it: a terminal flow has only 2
        // steps, so step is clamped to 0..1 there.
        this.terminal = terminal;

        // Example: a normal flow with step 7 becomes 3; any negative step becomes 0.
        int count = getStepCount();
        // Validate the step to avoid IndexOutOfBounds
        this.currentStep = Math.max(0, Math.min(count - 1, step));

        // Reset all dates and assign the timestamps to the corresponding steps
        for (int i = 0; i < dates.length; i++) {
            // Clears dates left over from an earlier call so a reused view doesn't keep stale text
            // under other steps.
            dates[i] = null;
        }

        // Step 0 (Requested) always receives the creation timestamp
        dates[0] = createdAt;

        // The current step takes the update timestamp
        // if the flow has progressed past the first step
        if (this.currentStep > 0) {
            // Only the current step gets the update time, so earlier completed steps show no date.
            // In a terminal flow this is always the Rejected/Cancelled circle.
            dates[this.currentStep] = updatedAt;
        }

        invalidate();
    }

    private int getStepCount() {
        return (terminal == TERMINAL_NONE) ? 4 : 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is enough to display the circles with labels and dates above and below
        int desired = (int) (132 * dp);
        // Width comes only from the parent's spec. The fixed height fits the tallest case: r +
        // 10dp gap + 2 date lines (26dp), i.e. 47dp per side of the 66dp half-height.
        setMeasuredDimension(
                resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desired, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int n = getStepCount();
        final float w = getWidth();
        final float cy = getHeight() / 2f;
        final float r = 11 * dp;                 // circle radius
        final float margin = 44 * dp;            // breathing space on the left/right inside the card
        // n is always 2 or 4, so the divisor is never zero. Example: a 360dp-wide view gives (360
        // - 88) / 3 ≈ 90.7dp between centers with 4 steps, and 272dp with 2.
        final float gap = (w - 2 * margin) / (n - 1);

        // Segments
        for (int i = 0; i < n - 1; i++) {
            // Both ends are inset by r so the line stops at the circle edges instead of running
            // under them.
            float x1 = margin + i * gap + r;
            float x2 = margin + (i + 1) * gap - r;
            // Segment i leads into step i + 1, so it turns green once currentStep has moved past
            // i.
            linePaint.setColor(i < currentStep ? colorGreen : COLOR_PENDING);
            canvas.drawLine(x1, cy, x2, cy, linePaint);
        }

        // Circles and labels
        for (int i = 0; i < n; i++) {
            float cx = margin + i * gap;

            boolean isTerminal = (terminal != TERMINAL_NONE && i == 1);
            // The last normal step counts as done when reached, so a finished flow shows a check
            // there rather than the active halo.
            boolean done = !isTerminal && (
                    i < currentStep
                            || (terminal == TERMINAL_NONE && i == 3 && currentStep == 3));
            // At most one circle is active, and never in a terminal flow's second slot.
            boolean active = !isTerminal && !done && i == currentStep;

            String label = LABELS[i];
            int labelColor = COLOR_MUTED;

            if (isTerminal) {
                // Circle with X
                int color = (terminal == TERMINAL_CANCELLED)
                        ? COLOR_CANCELLED
                        : colorError;
                fillPaint.setColor(color);
                canvas.drawCircle(cx, cy, r, fillPaint);
                // The X arms reach 35% of the radius from the center, leaving a margin inside the
                // filled circle.
                float k = 0.35f * r;
                canvas.drawLine(cx - k, cy - k, cx + k, cy + k, iconPaint);
                canvas.drawLine(cx + k, cy - k, cx - k, cy + k, iconPaint);

                // Replaces LABELS[1] only for the terminal circle; LABELS[2] and LABELS[3] are
                // never reached in a 2-step flow.
                label = (terminal == TERMINAL_CANCELLED) ? "Cancelled" : "Rejected";
                labelColor = color;
            } else if (done) {
                // Green circle with check
                fillPaint.setColor(colorGreen);
                canvas.drawCircle(cx, cy, r, fillPaint);
                Path check = new Path();
                check.moveTo(cx - 0.45f * r, cy + 0.02f * r);
                check.lineTo(cx - 0.10f * r, cy + 0.38f * r);
                check.lineTo(cx + 0.50f * r, cy - 0.32f * r);
                canvas.drawPath(check, iconPaint);
                labelColor = colorTextPrimary;
            } else if (active) {
                // Semi-transparent green halo, green circle and a white center
                fillPaint.setColor(ColorUtils.setAlphaComponent(colorGreen, 60));
                canvas.drawCircle(cx, cy, r + 5 * dp, fillPaint);
                fillPaint.setColor(colorGreen);
                canvas.drawCircle(cx, cy, r, fillPaint);
                fillPaint.setColor(Color.WHITE);
                canvas.drawCircle(cx, cy, 0.33f * r, fillPaint);
                labelColor = colorGreen;
            } else {
                // Pending - white circle with grey outline
                fillPaint.setColor(Color.WHITE);
                canvas.drawCircle(cx, cy, r, fillPaint);
                // The 2dp stroke is centered on the path, so radius r - dp keeps the ring's outer
                // edge at r.
                canvas.drawCircle(cx, cy, r - dp, ringPaint);
            }

            // Alternating labels: even steps above, odd steps below
            boolean labelAbove = (i % 2 == 0);
            drawStepText(canvas, cx, cy, r, i, label, labelColor, labelAbove);
        }
    }

    private void drawStepText(
            Canvas canvas,
            float cx, float cy, float r,
            int index, String label, int labelColor,
            boolean labelAbove
    ) {
        // Prepare the dates
        String rawDate = dates[index];
        String[] dateLines;
        // Null or empty dates draw nothing but the label.
        if (TextUtils.isEmpty(rawDate)) {
            dateLines = new String[0];
        } else {
            // Split at the first ", " into two lines for a compact display
            dateLines = rawDate.split(", ", 2);
        }

        float labelSize = 16 * dp;  // Approximate height of one label line (sp-based text)
        float dateLineH = 13 * dp;  // Line height for the date
        float gapFromCircle = r + 10 * dp;

        // Label
        float labelTop = labelAbove
                ? cy - gapFromCircle - labelSize
                : cy + gapFromCircle;
        labelPaint.setColor(labelColor);
        // The baseline sits 12dp into the 16dp label box, leaving room for descenders.
        float labelBaseline = labelTop + 12 * dp;
        canvas.drawText(label, cx, labelBaseline, labelPaint);

        // Date, on the opposite side of the label
        float totalDateHeight = dateLines.length * dateLineH;
        float dateTop = labelAbove
                ? cy + gapFromCircle
                : cy - gapFromCircle - totalDateHeight;

        for (int i = 0; i < dateLines.length; i++) {
            float baseline = dateTop + i * dateLineH + 10 * dp;
            canvas.drawText(dateLines[i], cx, baseline, datePaint);
        }
    }

    private float sp(float v) {
        // Scales with the user's font-size setting as well as density, unlike the dp values above.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
    }
}
