/*
 * Draws a downward-pointing triangle as the pointer of a sheet-tab popup, filled light gray and
 * outlined along its two slanted sides. Callers set centerOffset to move the tip horizontally and
 * strokeWidth for the outline; onDraw clamps the offset so the triangle stays inside the view.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

// 浮动工作簿指示器
public class SheetTabPopupPointer extends View {
    private Rect tempRect = new Rect();
    private Path pointerPath = new Path();
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Horizontal shift of the triangle from the view center, in pixels; onDraw writes the clamped
     * value back.
     */
    private int centerOffset = 0;
    /**
     * 0 keeps the paint's current stroke width.
     */
    private int strokeWidth = 0;

    /* 设置居中偏移 */
    public void setCenterOffset(int centerOffset) {
        this.centerOffset = centerOffset;
    }

    /* 设置边框的宽度 */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /* 构造函数 */
    public SheetTabPopupPointer(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initPaint();
    }

    public SheetTabPopupPointer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        this.initPaint();
    }

    // 描画对象初始化
    private void initPaint() {
        try {
            this.fillPaint.setColor(0x77000000);
        }
        catch (Throwable ex) {
            // NA
        }
    }

    // 绘制工作簿弹出窗口的指针
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            final int saveCount = canvas.save();

            this.getDrawingRect(this.tempRect);
            canvas.clipRect(this.tempRect);

            // 创建工作簿弹出窗口指针路径
            this.pointerPath.reset();

            // The triangle's base is one fifth of the view width. Example: width 100 gives base
            // 20, left1 40, half width 50, half base 10, so the base spans x 40 to 60 and the tip
            // is at x 50 before the offset.
            int pointerWidth = (this.tempRect.width()) / 5;
            int left1 = (this.tempRect.width() - pointerWidth) / 2;
            int halfPWidth = this.tempRect.width() / 2;
            int halfPointWidth = pointerWidth / 2;

            // 检查并修改偏移
            if (centerOffset + halfPWidth < this.tempRect.left + halfPointWidth) {
                centerOffset = (this.tempRect.left + halfPointWidth) - halfPWidth;
            }
            else if (centerOffset + halfPWidth > this.tempRect.right - halfPointWidth) {
                centerOffset = (this.tempRect.right - halfPointWidth) - halfPWidth;
            }

            this.pointerPath.moveTo(this.tempRect.right - left1 + centerOffset, this.tempRect.top);
            this.pointerPath.lineTo(halfPWidth + centerOffset, this.tempRect.bottom);
            this.pointerPath.lineTo(this.tempRect.left + left1 + centerOffset, this.tempRect.top);
            this.pointerPath.lineTo(this.tempRect.right - left1 + centerOffset, this.tempRect.top);
            this.pointerPath.close();

            // 填充工作簿弹出窗口指针背景
            this.fillPaint.setColor(0xFFE5E6E6);
            this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawPath(this.pointerPath, fillPaint);

            // 创建工作簿弹出窗口指针边框
            this.fillPaint.setColor(0xFFD7D7D7);
            if (this.strokeWidth > 0) {
                this.fillPaint.setStrokeWidth(strokeWidth);
            }

            // The outline path leaves the base open, so only the two slanted sides are stroked.
            this.pointerPath.reset();
            this.pointerPath.moveTo(this.tempRect.right - left1 + centerOffset, this.tempRect.top);
            this.pointerPath.lineTo(halfPWidth + centerOffset, this.tempRect.bottom);
            this.pointerPath.lineTo(this.tempRect.left + left1 + centerOffset, this.tempRect.top);

            // 绘制工作簿弹出窗口指针边框
            this.fillPaint.setStyle(Paint.Style.STROKE);

            canvas.drawPath(this.pointerPath, fillPaint);
            canvas.restoreToCount(saveCount);
        }
        catch (Throwable ex) {
            // NA
        }
    }
}
