/*
 * A table layout that paints a rounded rectangle with its own paint behind its children, instead
 * of using a normal view background.
 */
package com.cylenex.syncapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TableLayout;

public class SyncLogItemView extends TableLayout{
    private Paint paint;

    public SyncLogItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(attrs);
    }

    private void initPaint(AttributeSet attrs) {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setInnerPaint(Paint paint) {
        this.paint = paint;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Does not call super: the colour goes into a new anti-aliased paint that dispatchDraw
        // uses, and the view background itself is left unchanged.
        this.paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        RectF rect = new RectF();
        rect.set(0, 0, getMeasuredWidth(),getMeasuredHeight());
        // Drawn before super.dispatchDraw so the children appear on top; the corner radius is 5
        // pixels over the measured bounds.
        canvas.drawRoundRect(rect, 5, 5, paint);
        super.dispatchDraw(canvas);
    }
}
