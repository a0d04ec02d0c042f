/*
 * Opens presentations in a PowerPoint slot activity under Robolectric and drives its editor as a
 * user would: key events go to the activity, taps go to the view over the slide, and menu ids go
 * to onOptionsItemSelected. The document model is then checked directly, and saved files are
 * reopened in a new slot to check what was written. Loading, drawing and saving run on other
 * threads, so every step waits with settle before asserting. The presentations come from
 * PptRoundTripTest, whose content the assertions expect: two slides, the first starting with a
 * text box, then an ellipse, then a table.
 */
package com.dalnevia.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dalnevia.office.EditorLauncherTest;
import com.dalnevia.office.powerpoint.save.ppt.PptRoundTripTest;
import com.dalnevia.office.slots.PowerPointSlotActivity0;
import com.dalnevia.office.ui.FileOpenActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.TextShape;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * A presentation made here opens in a PowerPoint slot as the host starts it: its slide shows;
 * a text typed into a text box and a shape moved with the keyboard change the slide and are undone
 * step by step; find selects a match on another slide; the slide show steps from slide to slide;
 * Save writes a file that opens again with the edits. A new presentation gets a text box typed into
 * and made bold, an ellipse (deleted, and back by undo) and a table, and is saved as ppt and pptx.
 * Export to PDF writes a page for each slide. A tap selects the shape under it, a tap beside the shapes
 * none. A box edited is drawn by its editor only; a one-line box grows wider. A table's cell tapped is
 * typed into, saved and undone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EditorLauncherTest.App.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerPointViewerTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper while the viewer's threads (loading, drawing, saving) work. */
    private static void settle(long millis) throws InterruptedException
    {
        // Wall-clock loop. Each turn advances the looper's clock by 50 ms, running posted and
        // delayed messages, and sleeps 10 ms so the other threads get real time.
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
        // The slot opens the file named by the intent's data.
        FileOpenActivity activity = Robolectric.buildActivity(PowerPointSlotActivity0.class, intent).setup().get();
        settle(1500);
        // The editor is a fragment of the slot activity; the first PowerPointViewer found is
        // returned, and the test fails if there is none after 1.5 seconds.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof PowerPointViewer)
                return (PowerPointViewer) fragment;
        throw new AssertionError("the slot shows no presentation editor");
    }

    private File made(String name) throws Exception
    {
        // Saves the shared presentation, without a password, into the app's files folder under the
        // given name.
        return PptRoundTripTest.save(PptRoundTripTest.presentation(null), new File(app.getFilesDir(), name));
    }

    private static void key(Activity activity, int code, int meta) throws InterruptedException
    {
        long now = SystemClock.uptimeMillis();
        // The down and up events share one time stamp and have a repeat count of 0; meta carries
        // modifiers such as Ctrl or Shift. The settle afterwards lets the key's effect finish.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
        settle(300);
    }

    private static View focus(Activity activity)
    {
        // The focused view inside the window, or null when nothing has focus.
        return activity.getWindow().getDecorView().findFocus();
    }

    /** Pixels of the view's picture that are red (the slide's ellipse). */
    private static int redPixels(View view)
    {
        // Draws the view into a bitmap of its own size. Translating by minus the scroll brings the
        // visible part to the bitmap's origin.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        int red = 0;
        for (int y = 0; y < picture.getHeight(); y++)
            for (int x = 0; x < picture.getWidth(); x++)
            {
                int c = picture.getPixel(x, y);
                // Counts a pixel only when it is strongly red: red above 200, green and blue below
                // 60. White, black and grey never count.
                if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60)
                    red++;
            }
        return red;
    }

    private static TextShape firstText(PowerPointViewer viewer)
    {
        // The cast assumes the made presentation starts with its text box.
        return (TextShape) viewer.document._slides.get(0)._shapes.get(0);
    }

    @Test
    public void typedTextAndMovedShapeChangeTheSlideAndSaveAndUndo() throws Exception
    {
        PowerPointViewer viewer = open(made("made.ppt"));
        Activity activity = viewer.getActivity();
        SlideViewV2 slide = viewer.getSlideView();
        assertEquals(2, viewer.document._slides.size());
        // More than 50 red pixels means the ellipse was drawn.
        assertTrue("the first slide shows its ellipse", redPixels(slide) > 50);

        // Tab selects the text box, Enter edits its text, typing goes in, Escape ends the edit
        key(activity, KeyEvent.KEYCODE_TAB, 0);
        assertSame(firstText(viewer), slide.getEditShape());
        key(activity, KeyEvent.KEYCODE_ENTER, 0);
        EditText edit = (EditText) focus(activity);
        // Replaces the current selection; with the caret at the start, "New " goes in front of
        // "Quarterly report".
        edit.getText().replace(edit.getSelectionStart(), edit.getSelectionEnd(), "New ");
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        assertEquals("New Quarterly report", firstText(viewer).f());
        // After Escape, focus returns from the text editor to the slide view.
        assertSame(slide, focus(activity));

        // Ctrl+Right moves the selected shape; Escape puts it there
        RectF before = firstText(viewer).getAnchorInMasterUnits();
        key(activity, KeyEvent.KEYCODE_TAB, 0);
        // Both the Ctrl flag and the left-Ctrl flag are set, as a real keyboard sends them.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        RectF after = firstText(viewer).getAnchorInMasterUnits();
        assertTrue("moved right", after.left > before.left);
        // Top and width stay within half a unit, so only the horizontal position changed.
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
        // A tolerance of one unit, since the saved file rounds positions to whole units.
        assertEquals("the file keeps whole units", after.left, firstText(reopened).getAnchorInMasterUnits().left, 1f);

        // Ctrl+Z takes back the move, then the typing
        key(activity, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
        // Undo takes back the newest step first: the move, then the typing.
        assertEquals(before, firstText(viewer).getAnchorInMasterUnits());
        key(activity, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
        assertEquals("Quarterly report", firstText(viewer).f());
        // Nothing is left to undo after the two steps.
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
        // The query is in capitals yet matches "Second slide" at 7 to 12, the span of "slide", so
        // the search ignores case.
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
        // With two slides, a third Right key leaves the show at index 1.
        assertEquals("the show stays at its last slide", 1, viewer.getSlideShowIndex());
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        settle(2000);
        assertEquals(0, viewer.getSlideShowIndex());
        // Back ends the show and gives focus back to the slide view.
        activity.onBackPressed();
        settle(300);
        assertFalse(viewer.slideShowMode);
        assertSame(slide, focus(activity));
        // Escape ends it too
        viewer.startSlideShow(1);
        settle(1000);
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        assertFalse(viewer.slideShowMode);
    }

    @Test
    public void tabSelectsEachShapeInTurnWithItsFrameOnIt() throws Exception
    {
        PowerPointViewer viewer = open(made("tab.ppt"));
        Activity activity = viewer.getActivity();
        SlideViewV2 slide = viewer.getSlideView();
        List<Shape> shapes = viewer.document._slides.get(0)._shapes;
        key(activity, KeyEvent.KEYCODE_TAB, 0);
        key(activity, KeyEvent.KEYCODE_TAB, 0);
        // The first Tab selects shape 0 and the second selects shape 1.
        assertSame(shapes.get(1), slide.getEditShape());
        RectF shown = new RectF();
        slide.coordinates.mapToScreen(shapes.get(1).getAnchor(), shown);
        // The anchor mapped to the screen is the anchor's width times the zoom; the editor's frame
        // must match it within 3 pixels.
        assertEquals("the frame's zoom is the page's", shapes.get(1).getAnchor().width() * slide.getZoomScale(), shown.width(), 0.01f);
        assertEquals(shown.width(), slide.shapeEditor.getCurrentSize().width(), 3f);
        // Shift+Tab steps back to the previous shape.
        key(activity, KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
        assertSame(shapes.get(0), slide.getEditShape());
    }

    @Test
    public void notesTypedOnTwoSlidesSurviveASave() throws Exception
    {
        PowerPointViewer viewer = open(made("notes.ppt"));
        EditText notes = (EditText) viewer.getActivity().findViewById(R.id.pp_notes);
        // Focus on the notes field makes the typed text go into the shown slide's notes.
        notes.requestFocus();
        notes.getText().append("First note");
        // The second note is typed after moving to slide 1, so each slide must keep its own note.
        viewer.showSlide(1);
        settle(300);
        notes.getText().append("Second note");
        File saved = new File(app.getFilesDir(), "noted.ppt");
        viewer.saveFile(saved);
        settle(2000);
        PowerPointViewer reopened = open(saved);
        assertEquals("First note", reopened.document._slides.get(0)._notes.c()[0].f());
        assertEquals("Second note", reopened.document._slides.get(1)._notes.c()[0].f());
    }

    /** The presentation editor of the slot that the intent starts. */
    private static PowerPointViewer viewer(FileOpenActivity activity) throws Exception
    {
        // Does the same search as open, for an activity the caller has already built.
        settle(1500);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof PowerPointViewer)
                return (PowerPointViewer) fragment;
        throw new AssertionError("the slot shows no presentation editor");
    }

    private static void menu(PowerPointViewer viewer, int id) throws InterruptedException
    {
        // The menu item carries only the id; settle lets the action finish.
        viewer.onOptionsItemSelected(new RoboMenuItem(id));
        settle(300);
    }

    @Test
    public void aNewPresentationGetsShapesAndFormattedTextAndIsSavedAsPptAndPptx() throws Exception
    {
        // An intent with no data opens a new presentation from the blank template.
        PowerPointViewer viewer = viewer(Robolectric.buildActivity(PowerPointSlotActivity0.class,
                new Intent(Intent.ACTION_VIEW)).setup().get());
        Activity activity = viewer.getActivity();
        SlideViewV2 slide = viewer.getSlideView();
        assertEquals("the blank template gets its first slide", 1, viewer.document._slides.size());
        List<Shape> shapes = viewer.document._slides.get(0)._shapes;
        assertEquals(0, shapes.size());

        // a text box is inserted, selected, and typed into; the whole text is made bold
        menu(viewer, R.id.pp_insert_text_box_action);
        assertEquals(1, shapes.size());
        key(activity, KeyEvent.KEYCODE_TAB, 0);
        key(activity, KeyEvent.KEYCODE_ENTER, 0);
        EditText edit = (EditText) focus(activity);
        edit.getText().replace(edit.getSelectionStart(), edit.getSelectionEnd(), "Agenda");
        // selectAll makes the bold action apply to the whole text.
        edit.selectAll();
        menu(viewer, R.id.pp_bold_action);
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        TextShape text = (TextShape) shapes.get(0);
        assertEquals("Agenda", text.f());
        assertTrue("bold", text.aq()._rtRuns.get(0).f(0).a());

        // an ellipse and a table; Delete takes the selected ellipse away again, undo brings it back
        menu(viewer, R.id.pp_insert_ellipse_action);
        menu(viewer, R.id.pp_insert_table_action);
        assertEquals(3, shapes.size());
        assertTrue(shapes.get(2) instanceof PPTXTable);
        // The ellipse, shape 1, is selected in code so the delete action removes it.
        slide.selectShape(shapes.get(1));
        settle(200);
        menu(viewer, R.id.pp_delete_shape_action);
        assertEquals(2, shapes.size());
        menu(viewer, R.id.pp_undo_action);
        assertEquals(3, shapes.size());

        // save as ppt: it opens again with the three shapes and the bold text
        File ppt = new File(app.getFilesDir(), "new.ppt");
        viewer.saveFile(ppt);
        settle(2000);
        PowerPointViewer reopened = open(ppt);
        List<Shape> loaded = reopened.document._slides.get(0)._shapes;
        assertEquals(3, loaded.size());
        assertEquals("Agenda", ((TextShape) loaded.get(0)).f());
        assertTrue(((TextShape) loaded.get(0)).aq()._rtRuns.get(0).f(0).a());

        // save as pptx: the slide's part holds the text and the table
        File pptx = new File(app.getFilesDir(), "new.pptx");
        // The same editor saves again under a .pptx name, which the test then reads as a zip
        // package.
        viewer.saveFile(pptx);
        settle(2000);
        ZipFile zip = new ZipFile(pptx);
        // Reads the first slide's XML part as UTF-8 text.
        String slideXml = new String(readAll(zip.getInputStream(zip.getEntry("ppt/slides/slide1.xml"))), "UTF-8");
        zip.close();
        // ">Agenda<" matches the text as element content.
        assertTrue(slideXml.contains(">Agenda<"));
        assertTrue(slideXml.contains("a:tbl"));
    }

    @Test
    public void exportToPdfWritesEachSlideAsAPage() throws Exception
    {
        PowerPointViewer viewer = open(made("slides.ppt"));
        // The PDF is written beside the document with the same base name, so slides.ppt gives
        // slides.pdf. The 4-second settle covers the export thread.
        menu(viewer, R.id.pp_export_to_pdf_action);
        settle(4000);
        File pdf = new File(app.getFilesDir(), "slides.pdf");
        PDDocument document = Loader.loadPDF(pdf);
        assertEquals("a page a slide", 2, document.getNumberOfPages());
        document.close();
    }

    /** Dark pixels (text) of the slide view's own picture (the editors over it left out) within a shape. */
    private static int darkPixels(SlideViewV2 slide, Shape shape)
    {
        // Only the slide view is drawn, not its parent, so the editors laid over it are left out.
        Bitmap picture = Bitmap.createBitmap(slide.getWidth(), slide.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.translate(-slide.getScrollX(), -slide.getScrollY());
        slide.draw(canvas);
        RectF at = new RectF();
        slide.coordinates.mapToScreen(shape.getAnchor(), at);
        int dark = 0;
        // Scans the shape's anchor mapped to screen pixels, with the start coordinates truncated
        // to whole pixels.
        for (int y = (int) at.top; y < at.bottom; y++)
            for (int x = (int) at.left; x < at.right; x++)
                if (Color.red(picture.getPixel(x, y)) < 100 && Color.alpha(picture.getPixel(x, y)) > 200)
                    dark++;
        return dark;
    }

    @Test
    public void aBoxEditedIsDrawnByItsEditorOnlyAndOnTheSlideAgainAfterwards() throws Exception
    {
        PowerPointViewer viewer = open(made("drawn.ppt"));
        Activity activity = viewer.getActivity();
        SlideViewV2 slide = viewer.getSlideView();
        assertTrue(darkPixels(slide, firstText(viewer)) > 0);
        key(activity, KeyEvent.KEYCODE_TAB, 0);
        key(activity, KeyEvent.KEYCODE_ENTER, 0);
        settle(1000);
        // While the box is edited, the slide draws no text inside it.
        assertEquals("the slide leaves the text to the editor", 0, darkPixels(slide, firstText(viewer)));
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        settle(1000);
        assertTrue("the text is on the slide again", darkPixels(slide, firstText(viewer)) > 0);
    }

    @Test
    public void aOneLineBoxGrowsWider() throws Exception
    {
        PowerPointViewer viewer = open(made("wider.ppt"));
        Activity activity = viewer.getActivity();
        RectF before = firstText(viewer).getAnchor();
        key(activity, KeyEvent.KEYCODE_TAB, 0);
        // Shift+Right on the selected box should widen it.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        assertTrue(firstText(viewer).getAnchor().width() > before.width());
    }

    /** A finger's tap at the point of the slide (in the shapes' units), given to the views over the slide as a touch screen does. */
    private static void tap(SlideViewV2 slide, float x, float y) throws InterruptedException
    {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        // Slide units are mapped to screen pixels through the slide's own coordinates, so the tap
        // lands where the shape is drawn.
        at.x = slide.coordinates.toScreenX(x);
        at.y = slide.coordinates.toScreenY(y);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            ((View) slide.getParent()).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1,
                    new MotionEvent.PointerProperties[] { finger }, new MotionEvent.PointerCoords[] { at }, 0, 0, 1, 1, 0, 0,
                    InputDevice.SOURCE_TOUCHSCREEN, 0));
        settle(600);
    }

    @Test
    public void aTapSelectsTheShapeUnderItAndATapBesideShapesNone() throws Exception
    {
        PowerPointViewer viewer = open(made("taps.ppt"));
        SlideViewV2 slide = viewer.getSlideView();
        List<Shape> shapes = viewer.document._slides.get(0)._shapes;
        // Taps in turn on the text box, on the ellipse, and on an empty part of the slide.
        tap(slide, 100, 80);
        assertSame(shapes.get(0), slide.getEditShape());
        tap(slide, 550, 230);
        assertSame("the ellipse", shapes.get(1), slide.getEditShape());
        tap(slide, 200, 400);
        assertNull(slide.getEditShape());
    }

    @Test
    public void aTappedTableCellIsTypedIntoSavedAndUndone() throws Exception
    {
        PowerPointViewer viewer = open(made("table.ppt"));
        Activity activity = viewer.getActivity();
        SlideViewV2 slide = viewer.getSlideView();
        // Shape 2 of the made presentation is its table.
        PPTXTable table = (PPTXTable) viewer.document._slides.get(0)._shapes.get(2);
        RectF bounds = table.getAnchor();
        // the first tap selects the table, the second the cell, the third edits its text
        RectF cell = table.getCell(0, 1).getAnchor();
        tap(slide, cell.centerX(), cell.centerY());
        tap(slide, cell.centerX(), cell.centerY());
        tap(slide, cell.centerX(), cell.centerY());
        EditText edit = (EditText) focus(activity);
        edit.getText().replace(edit.getSelectionStart(), edit.getSelectionEnd(), "b2");
        // Typing must not move the table's right edge by more than half a unit.
        assertEquals("the table keeps its place", bounds.right, table.getAnchor().right, 0.5f);
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        assertEquals("b2", table.getCell(0, 1).f());
        // Other cells keep their text; cell (1, 2) still reads "c6".
        assertEquals("c6", table.getCell(1, 2).f());
        File saved = new File(app.getFilesDir(), "typed.ppt");
        viewer.saveFile(saved);
        settle(2000);
        // The typed text survives a save and reopen.
        assertEquals("b2", ((PPTXTable) open(saved).document._slides.get(0)._shapes.get(2)).getCell(0, 1).f());
        key(activity, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
        // Undo empties the cell again.
        assertEquals("", table.getCell(0, 1).f());
    }

    @Test
    public void aDismissedPasswordPromptClosesTheEditor() throws Exception
    {
        File locked = PptRoundTripTest.save(PptRoundTripTest.presentation("secret"), new File(app.getFilesDir(), "locked.ppt"));
        PowerPointViewer viewer = open(locked);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(500);
        // Refusing the password finishes the slot activity.
        assertTrue(viewer.getActivity().isFinishing());
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns no more bytes, then closes the stream.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
