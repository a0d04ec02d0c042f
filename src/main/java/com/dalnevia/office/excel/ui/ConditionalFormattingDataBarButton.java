/*
 * Draws a data-bar preview on a gradient button: four bars in barColor stacked one cell height
 * apart and alternating short and long, then the grid, frame and highlight. When the cell width or
 * height is not positive only the base drawing happens.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Кнопка условий форматирования для строки данных (DataBar)
 */
public class ConditionalFormattingDataBarButton extends GradientButtonBase {
    /**
     * Fill color of all four bars; 0, fully transparent, until a caller sets it.
     */
    public int barColor = 0;

    public ConditionalFormattingDataBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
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
            paint.setColor(barColor);

            // Long bars span half of cellWidth - 2 and short bars half of that, both starting 2
            // pixels inside cellLeft: a cellWidth of 42 gives long bars 20 and short bars 10
            // pixels wide.
            int half_right_val = (cellWidth - 2) >> 1;

            int left_val = cellLeft + 2;
            int right_val_odd = half_right_val + left_val;
            int right_val_even = (half_right_val >> 1) + left_val;
            int upper_val = cellTop + 2;
            // Each bar starts 2 pixels below its cell's top and ends at cellTop + cellHeight, the
            // cell's bottom edge.
            int lower_val = upper_val + cellHeight - 2;
            // Bars 0 and 2 are short, 1 and 3 are long.
            for (int index = 0; index < 4; index++) {
                // нечётные полосы длинные, чётные - вдвое короче
                int right_pos =
                        (index % 2) != 0 ?
                                right_val_odd : right_val_even;

                // рисуем
                canvas.drawRect(
                        left_val,
                        upper_val,
                        right_pos,
                        lower_val,
                        paint
                );

                // делаем смещение
                upper_val += cellHeight;

                // увеличиваем низ
                lower_val += cellHeight;
            }

            drawGrid(canvas);
            drawFrame(canvas);
            drawHighlight(canvas);
        } catch (Throwable ignored) {
        }
    }
}
