package cn.norvemex.purchase.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.dorridex.jingwu.R;

/**
 * A switch drawn as a track and a knob: blue with the knob right when checked, grey when not.
 */
public class MyCheckBox extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked;
    private boolean unabled;
    private final boolean autoToggle;

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyCheckBox);
        autoToggle = a.getBoolean(R.styleable.MyCheckBox_autoToggle, true);
        a.recycle();
    }

    /** true: a tap no longer toggles the box. */
    public void setUnabled(boolean unabled) {
        this.unabled = unabled;
        invalidate();
    }

    public void setIsChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * A tap toggles the box before the click listener runs, so the listener reads the new state;
     * a box declared with app:autoToggle="false" leaves the change to its listener, which may first
     * ask the user or the server.
     */
    @Override
    public boolean performClick() {
        if (!unabled && autoToggle) {
            setIsChecked(!checked);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (26 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        track.set(0, 0, w, h);
        paint.setColor(checked ? 0xff006de3 : 0xff999999);
        if (unabled) {
            paint.setAlpha(0x80);
        }
        canvas.drawRoundRect(track, h / 2, h / 2, paint);
        paint.setColor(0xffffffff);
        float r = h / 2 - 2 * getResources().getDisplayMetrics().density;
        canvas.drawCircle(checked ? w - h / 2 : h / 2, h / 2, r, paint);
    }
}
