/*
 * Static helpers for the viewer screens. Context helpers unwrap a context to its activity, and
 * from there to the document activity and document host. Error helpers turn engine and database
 * exceptions into text and show it in a dialog or a toast. Geometry helpers add mapped
 * quadrilaterals to a path, check touch sources and screen points, and build the rotated drop-down
 * icon of a combo box field. documentActivityProvider is shared static state that, when set,
 * replaces the activity lookup.
 */
package com.fenlerel.pdf.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.persistence.PDFPersistenceExceptions;

import java.text.DateFormat;
import java.util.Date;

/**
 * Helpers of the viewer's screens: errors and messages, the document activity of a context,
 * text selection paths, touch checks, date texts and the form fields' drop-down icon.
 */
public final class Utils
{
    /** How a date is written: SHORT as in 1/2/24 10:30, LONG with the month's name and seconds. */
    public enum TimeFormatStyle
    {
        SHORT, LONG
    }

    /** Set by the program: finds the document activity (the open document's host) of a context. */
    public static DocumentActivityProvider documentActivityProvider;

    private Utils()
    {
    }

    /** The activity a context stands for (through its wrappers), or null. */
    public static Activity getActivity(Context context)
    {
        // Walks the chain of base contexts. A context that is neither an Activity nor a
        // ContextWrapper ends the loop, and the result is null.
        while (context instanceof ContextWrapper)
        {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static DocumentActivity getDocumentActivity(Context context)
    {
        if (context == null)
            return null;
        // When a provider is set, it alone decides, even if it returns null, and the activity
        // lookup is skipped.
        if (documentActivityProvider != null)
            return documentActivityProvider.getDocumentActivity(context);
        Activity activity = getActivity(context);
        return activity instanceof DocumentActivity ? (DocumentActivity) activity : null;
    }

    public static DocumentHost getDocumentHost(Context context)
    {
        DocumentActivity activity = getDocumentActivity(context);
        // Null both when no document activity is found and when the one found does not implement
        // DocumentHost.
        return activity instanceof DocumentHost ? (DocumentHost) activity : null;
    }

    /** The text a user reads for an error of the engine, of the profiles database or any other. */
    public static String getErrorMessage(Context context, Throwable error)
    {
        if (error instanceof PDFError)
        {
            // Each known engine code has its own string. Any other code is shown by number, as the
            // general error string's format argument.
            switch (((PDFError) error).errorCode())
            {
                case PDFError.PDF_ERR_ACCESS_DENIED:
                    return context.getString(R.string.pdf_error_access_denied);
                case PDFError.PDF_ERR_INVALID_FORMAT:
                    return context.getString(R.string.pdf_error_invalid_format);
                case PDFError.PDF_ERR_IO:
                    return context.getString(R.string.pdf_error_io);
                case PDFError.PDF_ERR_NOT_FOUND:
                    return context.getString(R.string.pdf_error_not_found);
                case PDFError.PDF_ERR_CERTIFICATE:
                    return context.getString(R.string.pdf_error_certificate);
                case PDFError.PDF_ERR_TIME_STAMP:
                    return context.getString(R.string.pdf_error_time_stamp);
                case PDFError.PDF_ERR_CANCELLED:
                    return context.getString(R.string.pdf_error_cancelled);
                case PDFError.PDF_ERR_FATAL:
                    return context.getString(R.string.pdf_error_fatal);
                default:
                    return context.getString(R.string.pdf_error_general, ((PDFError) error).errorCode());
            }
        }
        // Checked before the general database case, so a duplicate profile gets its own text even
        // if that exception is a kind of DBException.
        if (error instanceof PDFPersistenceExceptions.DuplicateSignatureProfile)
            return context.getString(R.string.pdf_error_duplicate_profile);
        if (error instanceof PDFPersistenceExceptions.DBException)
            return context.getString(R.string.pdf_error_database);
        // Other errors fall back to their localized message, or to the bare class name, such as
        // IllegalStateException, when there is no message.
        String message = error.getLocalizedMessage();
        return message != null ? message : error.getClass().getSimpleName();
    }

    /** Shows the error in a dialog over the context's activity (a toast without one). */
    public static void showError(Context context, Throwable error)
    {
        showMessage(context, getErrorMessage(context, error));
    }

    public static void showMessage(Context context, int messageId)
    {
        showMessage(context, context.getString(messageId));
    }

    public static void showMessage(Context context, String message)
    {
        Activity activity = getActivity(context);
        // An alert needs a live activity window. A context without an activity, or with one that
        // is finishing, gets a long toast instead.
        if (activity == null || activity.isFinishing())
        {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.pdf_btn_ok, null).show();
    }

    /**
     * Adds the quadrilateral, mapped by the matrix, to the path as a closed polygon; with a clip,
     * only a quadrilateral that reaches into the clip is added.
     */
    public static void addQuadrilateralToPath(Path path, PDFQuadrilateral quad, PDFMatrix matrix, RectF clip)
    {
        PDFPoint[] points = {new PDFPoint(quad.x1, quad.y1), new PDFPoint(quad.x2, quad.y2),
                new PDFPoint(quad.x3, quad.y3), new PDFPoint(quad.x4, quad.y4)};
        // Starts inverted at the extreme float values, so the first point sets every side and
        // later points only widen the box.
        RectF bounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (PDFPoint p : points)
        {
            // Each point is converted in place, so the path below uses the mapped coordinates. A
            // null matrix leaves the points as given.
            if (matrix != null)
                p.convert(matrix);
            bounds.set(Math.min(bounds.left, p.x), Math.min(bounds.top, p.y), Math.max(bounds.right, p.x), Math.max(bounds.bottom, p.y));
        }
        // The whole quadrilateral is skipped when its mapped box misses the clip. A null clip lets
        // every quadrilateral through.
        if (clip != null && !RectF.intersects(clip, bounds))
            return;
        // The points are joined in the order 1, 2, 3, 4, and the path closes back to 1.
        path.moveTo(points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++)
            path.lineTo(points[i].x, points[i].y);
        path.close();
    }

    /** A touch that the page views leave alone: one from a stylus's or mouse's side buttons. */
    public static boolean isIgnoredTouchEvent(MotionEvent event)
    {
        // True only for a mouse-source event with the secondary or tertiary button pressed. A
        // plain primary press is not ignored.
        return isMouseEvent(event) && (event.getButtonState() & (MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_TERTIARY)) != 0;
    }

    public static boolean isMouseEvent(MotionEvent event)
    {
        // SOURCE_MOUSE holds several bits, so all of them must be set, not just any one.
        return (event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
    }

    /** Whether the point, in screen coordinates, lies on the shown view. */
    public static boolean isPointInView(float rawX, float rawY, View view)
    {
        if (view == null || !view.isShown())
            return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The ranges are half-open: for a view at screen x 100 with width 50, x 100 is inside and
        // x 150 is not.
        return rawX >= location[0] && rawX < location[0] + view.getWidth() && rawY >= location[1]
                && rawY < location[1] + view.getHeight();
    }

    public static String formatDate(Context context, Date date, TimeFormatStyle style)
    {
        if (date == null)
            return "";
        // Uses the default locale and time zone. LONG pairs a long date with a medium time; SHORT
        // uses the short form for both.
        DateFormat format = style == TimeFormatStyle.LONG
                ? DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM)
                : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        return format.format(date);
    }

    /**
     * The drop-down button of a combo box field: a square at the field's right end (the end
     * after the page's and the field's rotation), its bounds written to iconRect.
     */
    public static Drawable createComboBoxIcon(Context context, WidgetAnnotation widget, int pageRotation, Rect fieldRect, Rect iconRect)
    {
        // The field's net rotation on screen, kept at 0 or above by adding 360 first: page 90 with
        // field 270 gives 180, and page 0 with field 90 gives 270.
        int rotation = (pageRotation - widget.getRotation() + 360) % 360;
        // The icon's side is the field's cross size: its height when upright or upside down, its
        // width when turned a quarter.
        int side = (rotation == 90 || rotation == 270) ? fieldRect.width() : fieldRect.height();
        // Capped at twice the field's smaller side. For an upright 200 by 30 field the side is 30,
        // under the cap of 60.
        side = Math.min(side, Math.min(fieldRect.width(), fieldRect.height()) * 2);
        // The icon goes at the field's right end for 0, the bottom for 90, the left for 180 and
        // the top for 270. Any other value falls to the right end.
        switch (rotation)
        {
            case 90:
                iconRect.set(fieldRect.left, fieldRect.bottom - side, fieldRect.right, fieldRect.bottom);
                break;
            case 180:
                iconRect.set(fieldRect.left, fieldRect.top, fieldRect.left + side, fieldRect.bottom);
                break;
            case 270:
                iconRect.set(fieldRect.left, fieldRect.top, fieldRect.right, fieldRect.top + side);
                break;
            default:
                iconRect.set(fieldRect.right - side, fieldRect.top, fieldRect.right, fieldRect.bottom);
        }
        // The arrow is turned by the same net rotation, so it turns with the field.
        return new RotatedDrawable(new ArrowDrawable(context.getResources().getColor(R.color.pdf_combo_box_arrow)), rotation);
    }

    /** A down-pointing triangle on a light square: the combo box's button. */
    static final class ArrowDrawable extends Drawable
    {
        /**
         * One paint serves both the background and the arrow. A filter set through setColorFilter
         * stays on it for later draws.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;

        ArrowDrawable(int color)
        {
            this.color = color;
        }

        @Override
        public void draw(Canvas canvas)
        {
            Rect b = getBounds();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(0x60, 0xff, 0xff, 0xff));
            canvas.drawRect(b, paint);
            paint.setColor(color);
            Path arrow = new Path();
            float w = b.width(), h = b.height();
            // The triangle is placed by fractions of the bounds: its base runs from 25% to 75% of
            // the width at 35% of the height, and its tip is at the centre at 70%. In a 40 by 40
            // box that gives (10,14), (30,14) and (20,28) from the box's corner.
            arrow.moveTo(b.left + w * 0.25f, b.top + h * 0.35f);
            arrow.lineTo(b.left + w * 0.75f, b.top + h * 0.35f);
            arrow.lineTo(b.left + w * 0.5f, b.top + h * 0.7f);
            arrow.close();
            canvas.drawPath(arrow, paint);
        }

        @Override
        public void setAlpha(int alpha)
        {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter)
        {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** Draws another drawable turned by a multiple of 90 degrees inside its bounds. */
    public static final class RotatedDrawable extends Drawable
    {
        private final Drawable drawable;
        private final int rotation;

        public RotatedDrawable(Drawable drawable, int rotation)
        {
            this.drawable = drawable;
            // Only 90 and 270 swap the inner drawable's sides below; any other value keeps the
            // bounds as they are.
            this.rotation = rotation;
        }

        @Override
        public void draw(Canvas canvas)
        {
            Rect b = getBounds();
            canvas.save();
            // Turns the canvas counter-clockwise by rotation degrees about the exact centre. The
            // save and restore leave the canvas unchanged for the caller.
            canvas.rotate(-rotation, b.exactCenterX(), b.exactCenterY());
            if (rotation == 90 || rotation == 270)
            {
                int cx = b.centerX(), cy = b.centerY();
                // For quarter turns the inner box swaps the outer box's sides around the same
                // centre, so after turning it fills the outer bounds. A box 30 wide and 200 tall
                // gives an inner box 200 wide and 30 tall.
                drawable.setBounds(cx - b.height() / 2, cy - b.width() / 2, cx + b.height() / 2, cy + b.width() / 2);
            }
            else
                drawable.setBounds(b);
            drawable.draw(canvas);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha)
        {
            // Alpha, filter and opacity all pass straight to the wrapped drawable.
            drawable.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter)
        {
            drawable.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity()
        {
            return drawable.getOpacity();
        }
    }
}
