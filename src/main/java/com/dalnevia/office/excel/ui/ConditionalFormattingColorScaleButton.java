/*
 * Draws a color-scale preview on a gradient button: after the base drawing and background it fills
 * cell-high bands down the cell column with colors taken from colorScale, then draws the grid,
 * frame and highlight on top. When the cell width or height is not positive only the base drawing
 * happens.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Кнопка условий форматирования для цветовой шкалы.
 */
public class ConditionalFormattingColorScaleButton extends GradientButtonBase {
    /**
     * Color scale that supplies the band colors; its h and i fields are set in the constructor.
     */
    public final org.apache.poi.hssf.usermodel.ConditionalFormats.ColorScaleRule colorScale;

    public ConditionalFormattingColorScaleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorScale = new org.apache.poi.hssf.usermodel.ConditionalFormats.ColorScaleRule();
        colorScale.h = 1.0;
        colorScale.i = 4.0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);

            if (cellWidth <= 0) {
                return;
            }
            if (cellHeight <= 0) {
                return;
            }

            drawBackground(canvas);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            int y_pos = cellTop;
            int right_val = cellLeft + cellWidth;
            int lower_val = cellTop + cellHeight;
            // Three bands of height cellHeight from cellTop, colored by colorScale.a at 4, 3 and
            // 2: with cellTop 10 and cellHeight 20 they cover 10–30, 30–50 and 50–70.
            for (int index = 0; index < 3; index++) {
                int color = colorScale.a(4.0 - index);
                paint.setColor(color);
                canvas.drawRect(
                        cellLeft,
                        y_pos,
                        right_val,
                        lower_val,
                        paint
                );
                // делаем смещение верхней грани
                y_pos += cellHeight;
                // увеличиваем низ
                lower_val += cellHeight;
            }
            // последний прямоугольник тянется до нижней границы
            int color = colorScale.a(1.0);
            // The fourth band uses colorScale.a(1.0) and runs from the last band's bottom down to
            // bounds.bottom, filling whatever height is left.
            paint.setColor(color);
            canvas.drawRect(
                    cellLeft,
                    y_pos,
                    right_val,
                    bounds.bottom,
                    paint
            );

            drawGrid(canvas);
            drawFrame(canvas);
            drawHighlight(canvas);
        } catch (Throwable ignored) {
        }
    }
}
