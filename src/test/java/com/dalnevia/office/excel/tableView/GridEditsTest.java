package com.dalnevia.office.excel.tableView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.dalnevia.office.EditorLauncherTest;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.commands.Sort2Command;
import com.dalnevia.office.excel.save.writer.ClipboardWriter;
import com.dalnevia.office.slots.ExcelSlotActivity0;
import com.dalnevia.office.ui.FileOpenActivity;
import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.office.R;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;

/**
 * The grid's edits through the viewer as a slot opens it: a row inserted from the menu moves the
 * cells below it down (a formula's reference follows), and undo puts them back; Bold makes the
 * selected cells bold and again plain; wrapped text grows its row to its lines. The grid finds its
 * active cell where it draws it (the inline editor opens there).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EditorLauncherTest.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridEditsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** A sheet: A1 "Amount", A2 10, A3 =A2*2, B1 "Note", C2 a long note. */
	private File book() throws Exception {
		TempFileFactory temp = new TempFileFactory(folder.newFolder("temp"));
		HSSFWorkbook book = new HSSFWorkbook(temp, false);
		HSSFSheet sheet = book.b("Sheet1");
		HSSFRow first = sheet.c(0);
		first.a(0, HSSFCell.STRING).a(new HSSFRichTextString("Amount"));
		first.a(1, HSSFCell.STRING).a(new HSSFRichTextString("Note"));

		sheet.c(1).a(0, HSSFCell.NUMERIC).a(10.0);
		sheet.c(1).a(2, HSSFCell.STRING).a(new HSSFRichTextString("a note long enough to need several lines in its column"));
		sheet.c(2).a(0, HSSFCell.FORMULA).a("A2*2");
		book.x();
		File file = folder.newFile("grid.xls");
		new ClipboardWriter(null, book, null, -1, temp).write(file);
		return file;
	}

	private ExcelViewer open(File file) throws Exception {
		// the launcher hands every editor its session's temp folder
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(file))
				.putExtra("com.dalnevia.office.TEMP_PATH", folder.newFolder().getPath());
		FileOpenActivity activity = Robolectric.buildActivity(ExcelSlotActivity0.class, intent).setup().get();
		settle(2000);
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (fragment instanceof ExcelViewer && ((ExcelViewer) fragment).workbook != null)
				return (ExcelViewer) fragment;
		throw new AssertionError("the slot shows no workbook");
	}

	@Test
	public void insertRowMovesTheCellsDownAndUndoPutsThemBack() throws Exception {
		ExcelViewer viewer = open(book());
		viewer.getTableView().selectRange(1, 0, 1, 0, 1, 0);
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.excel_insert_row));
		settle(300);

		HSSFSheet sheet = viewer.workbook.f(0);
		assertTrue(sheet.d(1, 0) == null || sheet.d(1, 0).c == HSSFCell.BLANK);
		assertEquals(10.0, sheet.d(2, 0).h(), 0);
		assertEquals("A3*2", sheet.d(3, 0).f());
		assertEquals(20.0, sheet.d(3, 0).h(), 0);
		assertEquals("Amount", sheet.d(0, 0).j().toString());

		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.excel_undo));
		settle(300);
		sheet = viewer.workbook.f(0);
		assertEquals(10.0, sheet.d(1, 0).h(), 0);
		assertEquals("A2*2", sheet.d(2, 0).f());
	}

	/** Rows sorted by column A keep each their formula (D = B*C of the row). */
	@Test
	public void sortKeepsEachRowsFormulaOnItsRow() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook(new TempFileFactory(folder.newFolder("sort")), false);
		HSSFSheet sheet = book.b("Stock");
		String[] names = { "pear", "apple", "plum" };
		double[][] values = { { 2.5, 3.5 }, { 10, 3 }, { 4, 6 } };
		for (int r = 0; r < 3; r++) {
			HSSFRow row = sheet.c(r);
			row.a(0, HSSFCell.STRING).a(new HSSFRichTextString(names[r]));
			row.a(1, HSSFCell.NUMERIC).a(values[r][0]);
			row.a(2, HSSFCell.NUMERIC).a(values[r][1]);
			row.a(3, HSSFCell.FORMULA).a("B" + (r + 1) + "*C" + (r + 1));
		}
		book.x();
		new Sort2Command(null, 0).init(null, book, sheet, new org.apache.poi.hssf.b.CellRangeAddress(0, 2, 0, 3));
		assertEquals("pear", sheet.d(1, 0).j().toString());
		assertEquals("B2*C2", sheet.d(1, 3).g());
		assertEquals(8.75, sheet.d(1, 3).h(), 0);
	}

	private static int weight(ExcelViewer viewer, int row, int column) {
		HSSFCell cell = viewer.workbook.f(0).d(row, column);
		return cell.m().a(viewer.workbook).a.field_4_bold_weight;
	}

	@Test
	public void boldMakesTheSelectedCellsBoldAndAgainPlain() throws Exception {
		ExcelViewer viewer = open(book());
		viewer.getTableView().selectRange(0, 0, 0, 1, 0, 0);
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.excel_bold));
		settle(300);
		assertEquals(700, weight(viewer, 0, 0));
		assertEquals(700, weight(viewer, 0, 1));
		assertEquals(400, weight(viewer, 1, 0));

		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.excel_bold));
		settle(300);
		assertEquals(400, weight(viewer, 0, 0));
		assertEquals(400, weight(viewer, 0, 1));
	}

	@Test
	public void wrappedTextGrowsItsRowToItsLines() throws Exception {
		ExcelViewer viewer = open(book());
		short before = viewer.workbook.f(0).d(1).d();
		viewer.getTableView().selectRange(1, 2, 1, 2, 1, 2);
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.excel_wrap_text));
		settle(300);
		assertTrue(viewer.workbook.f(0).d(1, 2).m().l());
		// three lines or more at the column's default width
		assertTrue(viewer.workbook.f(0).d(1).d() >= 3 * before);

		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.excel_undo));
		settle(300);
		assertEquals(before, viewer.workbook.f(0).d(1).d());
	}

	/** A canvas on a bitmap of the grid's size that keeps where and with what paint "Stock list" was drawn last. */
	private static final class TextCanvas extends Canvas {
		final Bitmap bitmap;
		float x = -1, y;
		Paint paint;

		TextCanvas(TableView grid) {
			this(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888));
		}

		private TextCanvas(Bitmap bitmap) {
			super(bitmap);
			this.bitmap = bitmap;
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			super.drawText(text, x, y, paint);
			if (text.equals("Stock list")) {
				this.x = x;
				this.y = y;
				this.paint = new Paint(paint);
			}
		}
	}

	/** "Stock list" in A5, A5:D5 merged and centred from the menu. */
	private ExcelViewer stockList() throws Exception {
		ExcelViewer viewer = open(book());
		viewer.workbook.f(0).c(4).a(0, HSSFCell.STRING).a(new HSSFRichTextString("Stock list"));
		viewer.getTableView().selectRange(4, 0, 4, 3, 4, 0);
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.excel_merge));
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.excel_align_center));
		settle(300);
		return viewer;
	}

	@Test
	public void aMergedCentredRangeShowsItsTextInItsMiddle() throws Exception {
		TableView grid = stockList().getTableView();
		TextCanvas canvas = new TextCanvas(grid);
		grid.draw(canvas);
		// the middle of A:D is right of column A
		assertTrue(canvas.x > grid.getColumnOffset(1));
	}

	/** A page (drawTable, as export and print draw it) shows the merged text in solid letters. */
	@Test
	public void aPageShowsMergedTextSolid() throws Exception {
		TableView grid = stockList().getTableView();
		TextCanvas canvas = new TextCanvas(grid);
		grid.drawTable(canvas);
		assertEquals(Paint.Style.FILL, canvas.paint.getStyle());
		boolean dark = false;
		for (int x = (int) canvas.x; x < canvas.x + canvas.paint.measureText("Stock list"); x++)
			for (int y = (int) (canvas.y - canvas.paint.getTextSize() / 2); y < canvas.y; y++)
				dark |= Color.red(canvas.bitmap.getPixel(x, y)) < 128;
		assertTrue("the text shows (no fill covers it)", dark);
	}

	/** A tap on the sheet scrolled right and down selects the cell under the finger. */
	@Test
	public void aTapOnTheScrolledSheetSelectsTheCellUnderIt() throws Exception {
		ExcelViewer viewer = open(book());
		TableView grid = viewer.getTableView();
		grid.scrollTo(grid.getColumnWidthIncludingGap(0) * 2, grid.getRowHeightIncludingGap(0) * 5);
		settle(300);
		float x = grid.getColumnStartX(3) + grid.getColumnWidthIncludingGap(3) / 2f;
		float y = grid.getRowStartY(7) + grid.getRowHeightIncludingGap(7) / 2f;
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle(300);
		Selection selection = grid.getSelection();
		assertEquals("row 8, column D", "7,3", selection.top + "," + selection.left);
	}

	/** A pinch on the sheet scrolled down zooms around the fingers: the row they touch stays under them. */
	@Test
	public void aPinchOnTheScrolledSheetKeepsTheRowUnderTheFingers() throws Exception {
		TableView grid = open(book()).getTableView();
		grid.scrollTo(0, grid.getRowHeightIncludingGap(0) * 20);
		settle(300);
		int y = grid.getRowStartY(25);
		float x = grid.getColumnStartX(1);
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y - 20, 0));
		// a second finger below the first, then both move apart: the fingers' middle is the row's start
		float[][] steps = { { y - 20, y + 20 }, { y - 30, y + 30 } };
		int[] actions = { MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_MOVE };
		for (int i = 0; i < 2; i++) {
			MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			for (int p = 0; p < 2; p++) {
				ids[p].id = p;
				at[p].x = x;
				at[p].y = steps[i][p];
			}
			grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * (i + 1), actions[i], 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		assertTrue(grid.zoomPercent > 75);
		assertTrue("row 26 at " + grid.getRowStartY(25) + ", fingers at " + y, Math.abs(grid.getRowStartY(25) - y) < grid.getRowHeightIncludingGap(25));
	}

	@Test
	public void theActiveCellIsFoundWhereTheGridDrawsIt() throws Exception {
		ExcelViewer viewer = open(book());
		TableView grid = viewer.getTableView();
		grid.selectRange(1, 1, 1, 1, 1, 1);
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
		// B2 (where the inline editor opens) lies right of column A and below row 1, past the headings
		assertTrue(grid.getActiveCellX() > grid.getColumnWidthIncludingGap(0));
		assertTrue(grid.getActiveCellY() > grid.getRowHeightIncludingGap(0));
		assertEquals(grid.getColumnWidthIncludingGap(1), grid.getActiveCellWidth());
		assertEquals(grid.getRowHeightIncludingGap(1), grid.getActiveCellHeight());
	}

	/** The grid moved sideways on the screen as its size changes still scrolls down. */
	@Test
	public void theGridMovedSidewaysStillScrollsDown() throws Exception {
		TableView grid = open(book()).getTableView();
		grid.setTranslationX(40);
		grid.layout(grid.getLeft(), grid.getTop(), grid.getRight() - 40, grid.getBottom());
		int down = grid.getRowHeightIncludingGap(0) * 5;
		grid.scrollTo(0, down);
		grid.clampScroll();
		assertEquals(down, grid.getScrollY());
	}

	/** Dragging the border under row 2's heading down makes the row higher and leaves the columns' starts as they were. */
	@Test
	public void draggingARowBorderLeavesTheColumnsWhereTheyWere() throws Exception {
		TableView grid = open(book()).getTableView();
		int[] columns = grid.columnOffsets.clone();
		int height = grid.getRowHeight(1);
		float x = grid.getColumnStartX(0) / 2f;
		float y = grid.getRowStartY(2) - 3;
		long now = SystemClock.uptimeMillis();
		// a tap on row 2's heading selects the row, then its lower border is dragged down
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y - 10, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y - 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 3; i++)
			grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * i, MotionEvent.ACTION_MOVE, x, y + 20 * i, 0));
		assertTrue("row 2 grew", grid.getRowHeight(1) > height);
		assertArrayEquals(columns, grid.columnOffsets);
	}
}
