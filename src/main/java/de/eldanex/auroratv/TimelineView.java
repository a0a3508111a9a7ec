/*
 * Draws a two-hour programme grid and moves a selection through it with remote-control keys. The
 * constructor anchors `start` to the current half hour and puts the time cursor at the present
 * moment. onKeyDown changes the cursor or the selected row, moves `start` again when the cursor
 * leaves the two-hour window, and invalidates. onDraw recomputes the layout, scrolls `first` so
 * the selected row stays visible, and paints the ruler, the rows from guide.upcoming, the now
 * line, the cursor and a hint. OK or Enter hands the selected channel to the tune consumer.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Half-hour programme grid: channel list, programme rows, now line and
 selection. dpad_left/right move the time cursor, dpad_up/down rows, OK tunes. */

final class TimelineView extends View {
    private final List<Channel> channels;
    private final Guide guide;
    private final Consumer<Channel> tune;
    private final SimpleDateFormat clock =
            new SimpleDateFormat("HH:mm", Locale.GERMANY);
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Both are epoch milliseconds: start is the grid's left edge and is always set on a half-hour
     * boundary, and cursor is the selected instant.
     */
    private long start, cursor;
    /**
     * row indexes the selected channel; first is the channel shown in the top row and is corrected
     * on every draw.
     */
    private int row, first;

    /**
     * Layout values are recomputed on every onDraw; scale is pixels per millisecond.
     */
    private float left, top, rowHeight, scale;
    private int accent;
    TimelineView(Context c, List<Channel> channels, Guide guide,
                 Consumer<Channel> tune) {
        super(c);
        this.channels = channels;
        this.guide = guide;
        this.tune = tune;
        long now = System.currentTimeMillis();
        // Subtracting the remainder rounds down, so a remainder of 1,033,000 ms (17 min 13 s past
        // the half hour) moves start back by that amount.
        start = now - (now % 1800000L);   // anchor to the current half hour
        cursor = now;
        accent = Color.rgb(255, 155, 115);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setContentDescription(
                "Programmübersicht. Pfeile: Sender und Zeit. OK: Sender ansehen. Play: Jetzt.");
    }
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /**
     * Ellipsizes to maxW - 8 and draws 4 px in from x, so a 4 px margin is kept on each side; text
     * narrower than 9 px is skipped. It overwrites the shared paint's colour and size, so every
     * caller passes both.
     */
    private void drawText(Canvas c, String s, float x, float baseline,
                   float maxW, int color, float sp) {
        if (maxW <= 8) return;
        p.setColor(color);
        p.setTextSize(dp(sp));
        TextPaint tp = new TextPaint(p);
        CharSequence e = TextUtils.ellipsize(s, tp, maxW - 8, TextUtils.TruncateAt.END);
        c.drawText(e.toString(), x + 4, baseline, p);
    }
    private void fillRect(Canvas c, float x1, float y1, float x2, float y2, int color) {
        p.setColor(color);
        c.drawRect(x1, y1, x2, y2, p);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        c.drawColor(Color.rgb(20, 20, 22));
        left = dp(190);
        top = dp(44);
        rowHeight = dp(66);
        float span = 2 * 3600000f;
        // The span is 7,200,000 ms. With 1730 px right of the channel column, scale is about
        // 0.00024 px/ms, which makes a half hour about 432 px. Math.max(1, …) keeps scale positive
        // in a view narrower than the column.
        scale = Math.max(1, getWidth() - left) / span;   // px per ms
        // Rows fit between the 44dp header and a 48dp footer, with at least one row.
        int visible = Math.max(1, (int) ((getHeight() - top - dp(48)) / rowHeight));

        // clamp scroll window, keep selected row inside it
        first = Math.max(0, Math.min(first, Math.max(0, channels.size() - visible)));
        if (row < first) first = row;
        if (row >= first + visible) first = row - visible + 1;

        // half-hour ruler
        for (int i = 0; i <= 4; i++) {
            long ts = start + i * 1800000L;
            float x = left + i * 1800000L * scale;
            String time = clock.format(new Date(ts));
            drawText(c, time, x, dp(27), dp(100), 0xffcccccc, 14);
        }

        long end = start + 2 * 3600000L;
        for (int ci = first; ci < Math.min(channels.size(), first + visible); ci++) {
            Channel ch = channels.get(ci);
            float y = top + (ci - first) * rowHeight;
            fillRect(c, 0, y, left - 2, y + rowHeight - 2,
                    ci == row ? Color.rgb(73, 49, 38) : Color.rgb(32, 32, 36));
            drawText(c, (ci + 1) + "  " + ch.name, 2, y + dp(36), left - 6, 0xffffffff, 15);
            fillRect(c, left, y, getWidth(), y + rowHeight - 2, Color.rgb(36, 36, 40));
            boolean any = false;
            for (Guide.Programme pr : guide.upcoming(ch)) {
                // Only programmes overlapping [start, end) are drawn, and x1/x2 clip them to the
                // grid area.
                if (pr.end <= start || pr.start >= end) continue;
                any = true;
                float x1 = Math.max(left, left + (pr.start - start) * scale);
                float x2 = Math.min(getWidth(), left + (pr.end - start) * scale);
                // Only the selected row highlights the programme that contains the cursor.
                boolean live = ci == row && pr.start <= cursor && pr.end > cursor;
                fillRect(c, x1 + 1, y + 1, x2 - 1, y + rowHeight - 3,
                        live ? Color.rgb(96, 61, 44) : Color.rgb(45, 43, 48));
                // The clip keeps titles inside their own block; restore undoes it before the next
                // programme.
                c.save();
                c.clipRect(x1, y, x2, y + rowHeight - 2);
                drawText(c, pr.title, x1 + 5, y + dp(27), x2 - x1 - 10, 0xffffffff, 15);
                drawText(c, clock.format(new Date(pr.start)) + " – " + clock.format(new Date(pr.end)),
                        x1 + 5, y + dp(49), x2 - x1 - 10,
                        live ? accent : 0xffcccccc, 12);
                c.restore();
            }
            if (!any) drawText(c, "Keine Programmdaten", left + 8, y + dp(36),
                    getWidth() - left, 0xff888888, 14);
        }

        // now line (covers all rows)
        long now = System.currentTimeMillis();
        // start changes only on key input, so the now line leaves the grid once the present passes
        // the two-hour window.
        float nx = left + (now - start) * scale;
        if (nx >= left && nx < getWidth()) {
            fillRect(c, nx, top, nx + dp(2), getHeight() - dp(45), accent);
            drawText(c, "Jetzt", nx, dp(42), dp(60), accent, 11);
        }

        // white selection line + hint
        float sx = left + (cursor - start) * scale;
        fillRect(c, sx, top, sx + dp(1), getHeight() - dp(45), 0xffffffff);
        String hint = "↑↓ Sender   ←→ Zeit   OK Sender ansehen   ▶ Jetzt   Zurück schließen";
        // The hint is replaced by the first programme on the selected row that contains the
        // cursor.
        if (!channels.isEmpty()) {
            for (Guide.Programme pr : guide.upcoming(channels.get(row)))
                if (pr.start <= cursor && pr.end > cursor) {
                    hint = clock.format(new Date(pr.start)) + " – "
                            + clock.format(new Date(pr.end)) + "  " + pr.title
                            + "   ·   OK ansehen";
                    break;
                }
        }
        drawText(c, hint, 4, getHeight() - dp(16), getWidth() - 8, 0xffffffff, 14);
        // keep the now line ticking
        postInvalidateDelayed(30000);
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent e) {
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // The cursor moves in half-hour steps; the check after the switch keeps the window
                // following it.
                cursor -= 1800000L; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cursor += 1800000L; break;
            case KeyEvent.KEYCODE_DPAD_UP:
                row = Math.max(0, row - 1); break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // With an empty list the upper bound is max(0, -1) = 0, so row stays 0.
                row = Math.min(Math.max(0, channels.size() - 1), row + 1); break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                cursor = System.currentTimeMillis(); break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Tuning changes no state, so it returns without invalidating.
                if (!channels.isEmpty()) tune.accept(channels.get(row));
                return true;
            default: return super.onKeyDown(key, e);
        }
        // Re-anchors when the cursor leaves [start, start + 2 h). For example, with start at
        // 20:00, a cursor moved to 22:00 makes 22:00 the new start, and one moved to 19:30 makes
        // 19:30 the start.
        if (cursor < start || cursor >= start + 2 * 3600000L)
            start = cursor - (cursor % 1800000L);
        invalidate();
        return true;
    }
}
