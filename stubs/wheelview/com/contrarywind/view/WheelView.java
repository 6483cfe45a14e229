// Replacement of Android-PickerView's class com.contrarywind.view.WheelView: a vertical picker wheel drawn from a WheelAdapter.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

/**
 * Shows VISIBLE_ITEMS rows around the current item, the current one in the middle between two
 * divider lines. A vertical drag or fling moves the wheel; when it settles on an item the
 * OnItemSelectedListener is told (posted). Tapping a row above or below scrolls to it.
 * Cyclic (the default) wraps past the ends; non-cyclic stops at the first and last item.
 * Items are shown with toString().
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 7;

    private WheelAdapter adapter;
    private OnItemSelectedListener listener;
    private boolean cyclic = true;

    /** Position of the centre line in items, fractional while moving; 0 is the first item. */
    private float position;

    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFling;
    private final int maxFling;
    private float downY;
    private float lastY;
    private boolean dragging;
    private boolean snapping;
    private boolean userMoved;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Text size and colours are fixed in this stub, while the public class lets callers change
        // them with setters such as setTextSize, setTextColorCenter, setTextColorOut and
        // setDividerColor.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        centerPaint.setTextSize(textSize);
        centerPaint.setColor(0xFF2A2A2A);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setTextSize(textSize * 0.9f);
        outerPaint.setColor(0xFFA8A8A8);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setColor(0xFFD5D5D5);
        dividerPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        itemHeight = Math.round(textSize * 2.2f);
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        scroller.forceFinished(true);
        position = normalize(Math.round(position));
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        position = normalize(Math.round(position));
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** The item under the centre line (during a scroll, the nearest one). */
    public int getCurrentItem() {
        if (count() == 0) {
            return 0;
        }
        return normalize(Math.round(position));
    }

    /** Moves to the item without telling the listener; out-of-range indexes wrap when cyclic, else clamp. */
    public void setCurrentItem(int currentItem) {
        scroller.forceFinished(true);
        snapping = false;
        userMoved = false;
        position = count() == 0 ? Math.max(0, currentItem) : normalize(currentItem);
        invalidate();
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int normalize(int index) {
        int n = count();
        if (n == 0) {
            return Math.max(0, index);
        }
        if (cyclic) {
            return ((index % n) + n) % n;
        }
        return Math.max(0, Math.min(n - 1, index));
    }

    /**
     * The public class shows an IPickerViewData item by its getPickerViewText() and pads an
     * Integer item to two digits; this stub uses toString() for every item, so 5 shows as 5 here,
     * not 05.
     */
    private String label(int index) {
        Object item = adapter.getItem(index);
        return item == null ? "" : item.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 0;
        int n = Math.min(count(), 200);
        for (int i = 0; i < n; i++) {
            desiredWidth = Math.max(desiredWidth, (int) Math.ceil(centerPaint.measureText(label(i))));
        }
        desiredWidth += getPaddingLeft() + getPaddingRight() + itemHeight;
        int desiredHeight = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(desiredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(desiredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float half = itemHeight / 2f;
        canvas.drawLine(getPaddingLeft(), centerY - half, getWidth() - getPaddingRight(), centerY - half, dividerPaint);
        canvas.drawLine(getPaddingLeft(), centerY + half, getWidth() - getPaddingRight(), centerY + half, dividerPaint);
        int n = count();
        if (n == 0) {
            return;
        }
        int base = (int) Math.floor(position);
        float fraction = position - base;
        int rows = getHeight() / itemHeight / 2 + 2;
        for (int i = -rows; i <= rows; i++) {
            int index = base + i;
            if (cyclic) {
                index = normalize(index);
            } else if (index < 0 || index >= n) {
                continue;
            }
            float offset = i - fraction; // in items from the centre line
            float rowCenter = centerY + offset * itemHeight;
            boolean center = Math.abs(offset) < 0.5f;
            Paint paint = center ? centerPaint : outerPaint;
            // Rows here are drawn flat and only fade with their distance from the centre line,
            // while the public class scales them so the rows look as if drawn on a turning drum.
            int alpha = (int) (255 * Math.max(0.15f, 1f - Math.abs(offset) / (VISIBLE_ITEMS / 2f + 1)));
            paint.setAlpha(center ? 255 : alpha);
            Paint.FontMetrics fm = paint.getFontMetrics();
            float baseline = rowCenter - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(label(index), centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                snapping = false;
                downY = lastY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true; // the whole move from the touch-down point counts
                }
                if (dragging) {
                    position = limit(position + (lastY - y) / itemHeight);
                    lastY = y;
                    userMoved = true;
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                userMoved = true;
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFling);
                    float vy = velocityTracker.getYVelocity();
                    if (Math.abs(vy) > minFling) {
                        fling(-vy);
                    } else {
                        snapTo(Math.round(position));
                    }
                } else {
                    // A tap on a row above or below the centre scrolls to it.
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    int rows = Math.round((event.getY() - centerY) / itemHeight);
                    snapTo(Math.round(position) + rows);
                    performClick();
                }
                recycleTracker();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                snapTo(Math.round(position));
                recycleTracker();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        dragging = false;
    }

    /** Keeps a non-cyclic wheel within half an item of its ends. */
    private float limit(float p) {
        if (cyclic) {
            return p;
        }
        return Math.max(-0.5f, Math.min(count() - 0.5f, p));
    }

    private void fling(float velocityItemsPx) {
        snapping = false;
        int start = Math.round(position * itemHeight);
        int min = cyclic ? Integer.MIN_VALUE / 4 : 0;
        int max = cyclic ? Integer.MAX_VALUE / 4 : (count() - 1) * itemHeight;
        scroller.fling(0, start, 0, Math.round(velocityItemsPx), 0, 0, min, max);
        postInvalidateOnAnimation();
    }

    private void snapTo(int target) {
        if (!cyclic) {
            target = Math.max(0, Math.min(count() - 1, target));
        }
        int start = Math.round(position * itemHeight);
        int end = target * itemHeight;
        snapping = true;
        if (start == end) {
            scroller.forceFinished(true);
            settle();
            return;
        }
        scroller.startScroll(0, start, 0, end - start, 250);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.isFinished()) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            position = scroller.getCurrY() / (float) itemHeight;
            invalidate();
            if (!scroller.isFinished()) {
                postInvalidateOnAnimation();
                return;
            }
        }
        if (snapping) {
            settle();
        } else {
            snapTo(Math.round(position));
        }
    }

    private void settle() {
        snapping = false;
        position = normalize(Math.round(position));
        invalidate();
        if (userMoved && listener != null) {
            userMoved = false;
            final int selected = getCurrentItem();
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onItemSelected(selected);
                    }
                }
            });
        }
        userMoved = false;
    }
}
