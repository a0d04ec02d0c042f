package com.dalnevia.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dalnevia.office.EditorLauncherTest;
import com.dalnevia.office.powerpoint.save.ppt.PptRoundTripTest;
import com.dalnevia.office.slots.PowerPointSlotActivity0;
import com.dalnevia.office.ui.FileOpenActivity;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.TextShape;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * A presentation made here opens in a PowerPoint slot as the host starts it: its slide shows;
 * a text typed into a text box and a shape moved with the keyboard change the slide and are undone
 * step by step; find selects a match on another slide; the slide show steps from slide to slide;
 * Save writes a file that opens again with the edits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EditorLauncherTest.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerPointViewerTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper while the viewer's threads (loading, drawing, saving) work. */
    private static void settle(long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private PowerPointViewer open(File file) throws Exception
    {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(file));
        FileOpenActivity activity = Robolectric.buildActivity(PowerPointSlotActivity0.class, intent).setup().get();
        settle(1500);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof PowerPointViewer)
                return (PowerPointViewer) fragment;
        throw new AssertionError("the slot shows no presentation editor");
    }

    private File made(String name) throws Exception
    {
        return PptRoundTripTest.save(PptRoundTripTest.presentation(null), new File(app.getFilesDir(), name));
    }

    private static void key(Activity activity, int code, int meta) throws InterruptedException
    {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
        settle(300);
    }

    private static View focus(Activity activity)
    {
        return activity.getWindow().getDecorView().findFocus();
    }

    /** Pixels of the view's picture that are red (the slide's ellipse). */
    private static int redPixels(View view)
    {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        int red = 0;
        for (int y = 0; y < picture.getHeight(); y++)
            for (int x = 0; x < picture.getWidth(); x++)
            {
                int c = picture.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60)
                    red++;
            }
        return red;
    }

    private static TextShape firstText(PowerPointViewer viewer)
    {
        return (TextShape) viewer.document.e.get(0)._shapes.get(0);
    }

    @Test
    public void typedTextAndMovedShapeChangeTheSlideAndSaveAndUndo() throws Exception
    {
        PowerPointViewer viewer = open(made("made.ppt"));
        Activity activity = viewer.getActivity();
        SlideViewV2 slide = viewer.getSlideView();
        assertEquals(2, viewer.document.e.size());
        assertTrue("the first slide shows its ellipse", redPixels(slide) > 50);

        // Tab selects the text box, Enter edits its text, typing goes in, Escape ends the edit
        key(activity, KeyEvent.KEYCODE_TAB, 0);
        assertSame(firstText(viewer), slide.getEditShape());
        key(activity, KeyEvent.KEYCODE_ENTER, 0);
        EditText edit = (EditText) focus(activity);
        edit.getText().replace(edit.getSelectionStart(), edit.getSelectionEnd(), "New ");
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        assertEquals("New Quarterly report", firstText(viewer).f());
        assertSame(slide, focus(activity));

        // Ctrl+Right moves the selected shape; Escape puts it there
        RectF before = firstText(viewer).aP_();
        key(activity, KeyEvent.KEYCODE_TAB, 0);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        RectF after = firstText(viewer).aP_();
        assertTrue("moved right", after.left > before.left);
        assertEquals(before.top, after.top, 0.5f);
        assertEquals(before.width(), after.width(), 0.5f);
        assertTrue(firstText(viewer)._visible);

        // Save writes a file that opens again with both edits
        File saved = new File(app.getFilesDir(), "saved.ppt");
        viewer.saveFile(saved);
        settle(2000);
        assertTrue(saved.length() > 0);
        PowerPointViewer reopened = open(saved);
        assertEquals("New Quarterly report", firstText(reopened).f());
        assertEquals(after, firstText(reopened).aP_());

        // Ctrl+Z takes back the move, then the typing
        key(activity, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
        assertEquals(before, firstText(viewer).aP_());
        key(activity, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
        assertEquals("Quarterly report", firstText(viewer).f());
        assertFalse(viewer.canUndo());
    }

    @Test
    public void findSelectsAMatchAndTheSlideShowStepsThroughTheSlides() throws Exception
    {
        PowerPointViewer viewer = open(made("find.ppt"));
        Activity activity = viewer.getActivity();
        SlideViewV2 slide = viewer.getSlideView();

        viewer.showSearch();
        settle(200);
        EditText query = (EditText) focus(activity);
        query.getText().append("SLIDE");
        key(activity, KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("the match is on the second slide", 1, slide.getSlideIdx());
        TextShape match = slide.highlightShape;
        assertNotNull(match);
        assertEquals("Second slide", match.f());
        assertEquals(7, match.selectedFrom);
        assertEquals(12, match.selectedTo);

        viewer.startSlideShow(0);
        settle(2000);
        assertTrue(viewer.slideShowMode);
        assertEquals(0, viewer.getSlideShowIndex());
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        settle(2000);
        assertEquals(1, viewer.getSlideShowIndex());
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        settle(500);
        assertEquals("the show stays at its last slide", 1, viewer.getSlideShowIndex());
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        settle(2000);
        assertEquals(0, viewer.getSlideShowIndex());
        activity.onBackPressed();
        settle(300);
        assertFalse(viewer.slideShowMode);
        assertSame(slide, focus(activity));
    }
}
