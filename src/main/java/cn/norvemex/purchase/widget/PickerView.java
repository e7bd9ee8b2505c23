/*
 * Draws a vertical wheel of strings around the selected index and lets a drag move the selection.
 * A drag builds up offset, the distance not yet turned into a step; each time it passes half an
 * item the selection moves one place and the offset is rebased, and on release the offset snaps to
 * zero and select reports the entry. setData, setSelected and the release all go through select,
 * which is where the listener is called.
 */
package cn.norvemex.purchase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of strings: the centred item is the selected one; drag up or down to change it. An entry
 * "name+id" shows only its name; onSelect and setSelected take the whole entry.
 */
public class PickerView extends View {

    public static interface onSelectListener {
        void onSelect(String text);
    }

    /**
     * Own copy, so later changes to the caller's list do not reach the wheel.
     */
    private final List<String> data = new ArrayList<String>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * One row is 40 dp tall.
     */
    private final float itemHeight;
    private int selected;
    /**
     * Pixels of drag not yet turned into a selection change; reset to 0 on release.
     */
    private float offset;
    private float lastY;
    private onSelectListener listener;

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        itemHeight = 40 * density;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSelectListener(onSelectListener listener) {
        this.listener = listener;
    }

    /** Selects the first item and reports it. */
    public void setData(List<String> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        // An empty list still calls select(0), which sets the index but reports nothing.
        offset = 0;
        select(0);
    }

    /** An item that is not in the list is ignored. */
    public void setSelected(String item) {
        // Compared with equals against the whole entry, "+id" part included.
        int index = data.indexOf(item);
        if (index >= 0) {
            select(index);
        }
    }

    public void setSelected(int index) {
        if (index >= 0 && index < data.size()) {
            select(index);
        }
    }

    private void select(int index) {
        selected = index;
        invalidate();
        // The size check keeps an empty wheel from calling the listener.
        if (listener != null && index < data.size()) {
            listener.onSelect(data.get(index));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unless the parent decides, the height fits five rows, 200 dp.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (itemHeight * 5), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        for (int i = 0; i < data.size(); i++) {
            // Rows are stacked from the centre by their distance to selected; with height 200 and
            // itemHeight 40 (density 1), row 4 with selected 3 and offset -10 lands at 100 + 40 -
            // 10 = 130.
            float y = centerY + (i - selected) * itemHeight + offset;
            // Rows more than one row outside the view are skipped.
            if (y < -itemHeight || y > getHeight() + itemHeight) {
                continue;
            }
            // items shrink and fade towards the edges
            float scale = Math.max(0f, 1 - Math.abs(y - centerY) / centerY);
            // At the centre scale is 1, giving 20 dp text; at the edge 0, giving 14 dp.
            paint.setTextSize((14 + 6 * scale) * density);
            paint.setColor(i == selected ? 0xff333333 : 0xff999999);
            // setColor resets alpha, so alpha is set after it: 255 at the centre down to 76 at the
            // edge.
            paint.setAlpha((int) (255 * (0.3f + 0.7f * scale)));
            Paint.FontMetrics fm = paint.getFontMetrics();
            String text = data.get(i);
            int plus = text.indexOf('+');
            // Shows the text before the first '+'; subtracting half of ascent plus descent centres
            // the glyphs on y.
            canvas.drawText(plus >= 0 ? text.substring(0, plus) : text, getWidth() / 2f,
                    y - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging up past half a row selects the next one; with itemHeight 40, offset -25
                // becomes selected + 1 and offset 15. The index bound stops at the ends, where
                // offset may grow freely.
                while (offset < -itemHeight / 2 && selected < data.size() - 1) {
                    selected++;
                    offset += itemHeight;
                }
                while (offset > itemHeight / 2 && selected > 0) {
                    selected--;
                    offset -= itemHeight;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener hears only the final choice on release, never the rows passed
                // during the drag.
                offset = 0;
                select(selected);
                break;
        }
        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }
}
