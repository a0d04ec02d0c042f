/*
 * Hosts the spreadsheet screen as a toolbar fragment and routes the many dialog, timer, table and
 * toolbar callbacks it implements back into its own methods through small inner adapter classes.
 * Background work runs through ProgressTask, which holds the workbook as a lock, then posts
 * TableRefreshRunnable to the UI thread to redraw the table. createPreviewBitmap renders the
 * active sheet, either as a chart or as a scaled table, into a thumbnail that refreshThumbnail
 * hands to setThumbnail. writePdf lays out page-sized views and walks every eligible sheet,
 * exporting pages and reporting progress. Both rendering paths finish by assigning the viewer's
 * TableView back to workbook.u, on success and on failure.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.dalnevia.android.ui.dialogs.OfficeDialog;
import com.dalnevia.office.FileNamePrompt;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.pdfExport.ChartPdfView;
import com.dalnevia.office.excel.pdfExport.ExportOption;
import com.dalnevia.office.excel.pdfExport.FontAwarePdfCanvas;
import com.dalnevia.office.excel.pdfExport.PdfCanvas;
import com.dalnevia.office.excel.pdfExport.PdfTableView;
import com.dalnevia.office.excel.pdfExport.ProgressTracker;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.excel.tableView.ChartPreview;
import com.dalnevia.office.excel.tableView.SheetGridIndex;
import com.dalnevia.office.excel.tableView.TableSheet;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.tableView.UnitConverter;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.FormulaHelper;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.ItemPicker;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.pdfExport.NativePdfWriter;
import com.dalnevia.office.pdfExport.PdfWriter;
import com.dalnevia.office.recentFiles.RecentFilesClient;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.util.DialogUtils;
import java.util.TimerTask;

public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
		View.OnFocusChangeListener, Animation.AnimationListener, ColorPicker.Listener,
		com.dalnevia.office.excel.ExcelActions.Callback, WorkbookLoader.Listener,
		com.dalnevia.office.excel.find.FindController.Listener, com.dalnevia.office.excel.SheetObjects.Listener,
		TableView.SelectionListener, TableView.ScrollListener, TableView.EditListener, InlineCellText.KeyListener,
		InlineCellText.TextListener, com.dalnevia.office.excel.ui.FormatDialog.Listener,
		com.dalnevia.office.excel.ui.SortDialog.Listener, com.dalnevia.office.excel.ui.FilterDialog.Listener,
		com.dalnevia.office.excel.ui.SheetPopupListener, com.dalnevia.office.excel.ui.HyperlinkDialog.Listener,
		com.dalnevia.office.excel.ui.NameDialog.Listener, com.dalnevia.office.excel.ui.CellStyleDialog.Listener,
		com.dalnevia.office.excel.ui.FunctionDialog.InsertListener,
		com.dalnevia.office.excel.ui.FunctionDialog.CancelListener,
		com.dalnevia.office.excel.ui.ChartDialog.Listener, com.dalnevia.office.excel.ui.ChartDialog.TypeListener,
		com.dalnevia.office.excel.ui.ZoomDialog.Listener, com.dalnevia.office.ui.MenuListener,
		com.dalnevia.office.ui.ToolbarListener, com.dalnevia.office.ui.BackPressListener,
		com.dalnevia.office.ui.KeyboardListener, com.dalnevia.office.ui.ShareHelper.Listener,
		com.dalnevia.office.ui.ShareHelper.Callback, com.dalnevia.office.ui.common.actions.ActionHandler.Listener,
		org.apache.poi.hssf.usermodel.ag.c {

	// Single-method callback carrying the new boolean state of an auto-hide toggle.
	public interface BooleanCallback {
		public void onAutoHideToggled(boolean state);
	}

	// Applies a picked border colour to the toolbar's borders button and redraws it; every failure
	// is swallowed so a colour pick never throws into the picker.
	protected final class BordersColorListener implements ColorPicker.Listener {

		@Override
		public final void onBordersColorChanged(int color) {
			ExcelViewer viewer = ExcelViewer.this;
			try {
				BordersButton button = viewer.getBordersButton();
				// With no borders button there is nothing to recolour, so the border update is
				// skipped entirely.
				if (button == null) {
					return;
				}
				button.setBordersColor(color);
				viewer.updateBorders();
				// postInvalidate rather than invalidate, so the redraw request is valid even when
				// the picker reports from a non-UI thread.
				button.postInvalidate();
			} catch (Throwable ignore) {
			}
		}

		@Override
		public final void onColorCleared() {
		}
	}

	// Confirmation-dialog handler that remembers the sheet model and range it was built for, so
	// the positive button can open data validation on exactly that range.
	private final class ConfirmClickListener implements DialogInterface.OnClickListener {
		private org.apache.poi.hssf.usermodel.h.g sheetModel;
		private org.apache.poi.hssf.b.b range;

		public ConfirmClickListener(org.apache.poi.hssf.usermodel.h.g sheetModel, org.apache.poi.hssf.b.b range) {
			this.sheetModel = sheetModel;
			this.range = range;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			// The neutral button delegates to handleNeutralChoice, the positive button opens the
			// validation dialog, and any other button does nothing here.
			if (which == DialogInterface.BUTTON3) {
				ExcelViewer.this.handleNeutralChoice();
			} else if (which == DialogInterface.BUTTON1) {
				org.apache.poi.hssf.usermodel.aq sheet = ExcelViewer.this.getCurrentSheet();
				DataValidationCallback callback = new DataValidationCallback((byte) 0);
				DialogUtils.show(new DataValidationDialog(ExcelViewer.this, sheet, this.range, this.sheetModel, callback));
			}
		}
	}

	// Timer-thread variant of sheet switching: it goes through scheduleSelectSheet, while
	// IndexRunnable calls selectSheet directly.
	private final class DelayedIndexTask extends TimerTask {
		private int sheetIndex = 0;

		public DelayedIndexTask(int index) {
			this.sheetIndex = index;
		}

		@Override
		public final void run() {
			ExcelViewer.this.scheduleSelectSheet(this.sheetIndex);
		}
	}

	// Answers the file-name prompt shown before loading a Uri: cancelling closes the document and
	// finishes the activity, while choosing a name starts the load.
	protected final class FileOpenCallback implements FileNamePrompt.Listener {
		private Uri fileUri;

		public FileOpenCallback(Uri uri) {
			this.fileUri = uri;
		}

		@Override
		public final void onCancel2() {
			ExcelViewer.this.activity.closeDocument();
			ExcelViewer.this.activity.finish();
		}

		@Override
		public final void onFileNameChosen(String tempFileName) {
			try {
				// Any load error, checked or not, is passed to failed(), so the prompt callback
				// itself never throws.
				ExcelViewer.this.loadFromUri(fileUri, tempFileName);
			} catch (Throwable e) {
				ExcelViewer.this.failed(e);
			}
		}
	}

	protected final class IndexRunnable implements Runnable {
		int sheetIndex = 0;

		public IndexRunnable(int index) {
			sheetIndex = index;
		}

		@Override
		public final void run() {
			ExcelViewer.this.selectSheet(sheetIndex);
		}
	}

	// Handles the SheetGridIndex choice: true releases the action bar and redraws the table, false
	// starts exportPdf.
	private final class ModeChangeListener implements SheetGridIndex.Listener {
		private ModeChangeListener() {
		}

		ModeChangeListener(byte unused) {
			this();
		}

		@Override
		public final void onChoice(boolean isOldSheetMode) {

			try {
				TableView tableView = ExcelViewer.this.getTableView();
				if (tableView != null) {
					// Drawing is switched off before the pageSetup check, so an early return
					// leaves table drawing disabled.
					tableView.drawingEnabled = false;
				}
				if (ExcelViewer.this.pageSetup == null) {
					return;
				}
				if (isOldSheetMode) {
					ExcelViewer.this.releaseActionBar();
					if (tableView != null) {
						tableView.postInvalidate();
					}
				} else {
					ExcelViewer.this.exportPdf();
				}
			} catch (Throwable ignore) {
			}
		}
	}

	// Runs an ExcelTask while holding the workbook monitor, so two tasks never mutate the workbook
	// at once.
	protected final class ProgressTask implements Runnable {
		private ProgressDialog progressDialog;
		private ExcelTask task;

		protected ProgressTask(ProgressDialog dialog, ExcelTask task) {
			this.progressDialog = dialog;
			this.task = task;
		}

		@Override
		public final void run() {
			synchronized (ExcelViewer.this.workbook) {
				if (this.task != null) {
					Throwable error = null;
					try {
						try {
							this.task.execute2();
							// The refresh is posted on both success and failure, so the table
							// shows whatever state the task left behind.
							ExcelViewer.this.runOnUi(new TableRefreshRunnable());
						} catch (Throwable throwable) {
							error = throwable;
							ExcelViewer.this.runOnUi(new TableRefreshRunnable());
						}
					} finally {
						// The progress dialog is dismissed in finally, even for a task that
						// throws, before any error is reported.
						this.progressDialog.dismiss();
					}
					// Errors are reported only after the dialog is gone and while the workbook
					// lock is still held.
					if (error != null) {
						ExcelViewer.this.reportError(error);
					}
				}
			}
		}
	}

	// Timer callback that cancels the hide timer before refreshing the view; exceptions are
	// dropped so the timer thread survives.
	protected final class RefreshTask extends TimerTask {
		@Override
		public final void run() {
			try {
				ExcelViewer.this.cancelHideTimer();
				ExcelViewer.this.refreshView();
			} catch (Throwable ignore) {
			}
		}
	}

	// Posted via runOnUi so refreshAll always runs on the UI thread, whichever thread finished the
	// task.
	protected final class TableRefreshRunnable implements Runnable {
		@Override
		public final void run() {
			ExcelViewer.this.getTableView().refreshAll();
		}
	}

	WorkbookLoader editor = null;
	private RetryScheduler fontManager = null;
	String pendingText = null;
	boolean modified = false;
	public boolean readOnly = false;
	Object lock = new Object();
	// Compared by identity in onAnimationEnd, so only this exact animation instance hides the
	// recalculate button.
	AnimationSet hideAnimation = null;
	// Helper panel that updateFormulaBar shows while a formula is being typed and hides otherwise;
	// while null, updateFormulaBar does nothing.
	private FormulaHelper chartEditor = null;
	private boolean busy = false;
	private int pendingIndex = 0;
	OfficeDialog dialog = null;
	public boolean loading = false;
	public TextBoxFormatter formattedText = null;
	public TableViewState tableState = null;
	// When false, updateFormulaBar returns at once and leaves the helper in its current state.
	boolean inlineEditEnabled = true;

	// Item-picker adapter that shows the chart at the picked position.
	final class IndexChangeListener implements ItemPicker.Listener {
		@Override
		public final void onItemPicked(int index) {
			ExcelViewer.this.showChartAtIndex(index);
		}
	}

	// Decides from the edited text whether the formula helper should be visible: it shows only for
	// text starting with '=' while the cell text or the inline editor has focus. For example,
	// "=SUM(" typed with focus shows it, while "12", an empty string or null hides it.
	protected final void updateFormulaBar(Editable editable) {
		if (this.chartEditor == null) {
			return;
		}
		if (inlineEditEnabled == false) {
			return;
		}
		try {
			if (editable == null) {
				TableView tableView = getTableView();
				// Before any hide, a saved function-edit state is first synced back through
				// syncActiveSheet, so leaving formula mode restores the sheet it was saved for.
				if (tableView.isFunctionEditInfoSaved()) {
					syncActiveSheet(tableView);
				}
				this.chartEditor.hide();
				return;
			}
			String val = editable.toString();
			if (val == null || val.length() <= 0) {
				TableView tableView = this.getTableView();
				if (tableView.isFunctionEditInfoSaved()) {
					this.syncActiveSheet(tableView);
				}
				this.chartEditor.hide();
				return;
			}
			char first = val.charAt(0);
			if (first == '=') {
				InlineCellText inlineCellText = this.getInlineCellText();
				boolean focused = this.getCellText().hasFocus() || inlineCellText.hasFocus();
				if (focused == false) {
					TableView tableView = this.getTableView();
					if (tableView.isFunctionEditInfoSaved()) {
						this.syncActiveSheet(tableView);
					}
					this.chartEditor.hide();
					return;
				}
				// The inline editor is hidden while the helper is shown, so the two editors are
				// not visible together.
				if (inlineCellText.getVisibility() == View.VISIBLE) {
					this.hideInlineCellText();
				}
				this.chartEditor.show(true);
				TableView tableView = this.getTableView();
				// Saving edit info here is what later hide paths detect through
				// isFunctionEditInfoSaved.
				tableView.saveFunctionEditInfo();
				return;
			}
			TableView tableView = this.getTableView();
			if (tableView.isFunctionEditInfoSaved()) {
				this.syncActiveSheet(tableView);
			}
			this.chartEditor.hide();
		} catch (Throwable ignore) {}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		try {
			if (animation != null && animation == this.hideAnimation) {
				this.getRecalculateButton().setVisibility(View.GONE);
			}
		} catch (Throwable ignore) {
		}
	}

	// Cancels, purges and clears the blink timer; the null check makes a second call harmless.
	final void cancelTimer() {
		if (this.blinkTimer != null) {
			this.blinkTimer.cancel();
			this.blinkTimer.purge();
			this.blinkTimer = null;
		}
	}

	// Builds a half-A4 thumbnail of the active sheet, capped in height by the recent-files
	// thumbnail limit. For example, with a targetSize of 400 and a half height of 841, scale
	// becomes about 0.476, the height becomes 400, the width shrinks by the same factor, and the
	// table zoom becomes 47. Returns null and recycles the bitmap on any failure.
	private Bitmap createPreviewBitmap() {
		Bitmap previewBitmap = null;
		try {
			// 1. Получаем физические размеры листа A4 (в точках PDF: 72
			// точки/дюйм)
			UnitConverter cache = new UnitConverter(this.activity);
			int a4WidthPts = cache.pointsToPixels(595);
			int a4HeightPts = cache.pointsToPixels(841);

			// 2. Определяем масштаб так,
			// чтобы высота не превышала
			// максимальный размер миниатюры
			int targetSize = RecentFilesClient.getThumbnailMaxSize();
			int width = (a4WidthPts / 2);
			int height = (a4HeightPts / 2);
			float scale = 1f;

			// Если высота больше
			// максимального размера
			// миниатюры, уменьшаем
			// превью
			if (height > targetSize) {
				scale = (float) targetSize / height;
				height = targetSize;
				width = (int) (width * scale);
			}

			// 3. Создаем битмап с
			// нужными размерами
			previewBitmap = Bitmap.createBitmap(width, height, RecentFilesClient.DEFAULT_THUMB_CONFIG);
			// Density 0 marks the bitmap as having no density, so it is not rescaled when drawn;
			// eraseColor(-1) fills it with opaque white.
			previewBitmap.setDensity(0);
			previewBitmap.eraseColor(-1);
			Canvas canvas = new Canvas(previewBitmap);

			// 4. Безопасное
			// получение текущего
			// листа
			int activeSheetIndex = 0;
			try {
				activeSheetIndex = this.workbook.f();
			} catch (Throwable ignore) {
			}
			// Any index from workbook.f() outside 0 to workbook.j()-1, or an exception while
			// reading it, falls back to the first sheet.
			if (activeSheetIndex < 0) {
				activeSheetIndex = 0;
			}
			if (activeSheetIndex >= this.workbook.j()) {
				activeSheetIndex = 0;
			}

			// 5. Определяем контент
			// листа (Таблица или
			// График)
			org.apache.poi.hssf.usermodel.aq sheet = this.workbook.f(activeSheetIndex);
			// When sheet.b.c_3 is set, the thumbnail is drawn by ChartPreview from sheet.b(0), or
			// from null when sheet.b.c() is not positive; otherwise a throwaway TableView draws
			// it.
			if (sheet.b.c_3) {
				// --- СЦЕНАРИЙ: ГРАФИК ---
				ChartPreview chartPreview = new ChartPreview(this.activity);

				// Задаем фиксированный размер
				// view для корректной
				// отрисовки пропорций
				// (заполняем все поле
				// превью)
				chartPreview.layout(0, 0, width, height);

				if (sheet.b.c() > 0) {
					// Берем самый первый график
					// на листе для иконки
					org.apache.poi.hssf.usermodel.o chart = sheet.b(0);
					chartPreview.setChart(this.workbook, chart, activeSheetIndex);
				} else {
					chartPreview.setChart(this.workbook, null, activeSheetIndex);
				}
				chartPreview.drawTo(canvas);
			} else {
				// --- СЦЕНАРИЙ: ТАБЛИЦА ---
				ExcelFontsManager fontsManager = null;
				TableView currentTable = getTableView();
				if (currentTable != null) {
					fontsManager = currentTable.getFontManager();
				}

				// A separate TableView draws the thumbnail so the on-screen table keeps its zoom
				// and scroll; it borrows the visible table's fonts manager when one exists.
				TableView tableThumbnail = new TableView(this.activity);
				tableThumbnail.setFontsManager(fontsManager);

				// Принудительно задаем
				// размеры и рассчитываем
				// зум
				tableThumbnail.layout(0, 0, width, height);
				tableThumbnail.setZoomForTumbnail((int) (scale * 100));

				tableThumbnail.showSheet(activeSheetIndex, this.workbook);
				tableThumbnail.drawTo(canvas);
			}

			// 6. Очистка и восстановление
			if (this.workbook != null) {
				// Rendering through the temporary views is followed by pointing workbook.u back at
				// the on-screen table, on this path and on the error path alike.
				this.workbook.u = getTableView();
			}
			System.gc();
			return previewBitmap;
		} catch (Throwable e) {
			com.g.a.a.a.a.a.a_2.a(e);
			if (previewBitmap != null) {
				try {
					previewBitmap.recycle();
				} catch (Throwable ex) {
				}
			}
			try {
				if (this.workbook != null) {
					this.workbook.u = getTableView();
				}
			} catch (Throwable ex) {
			}
			System.gc();
			return null;
		}
	}

	// Exports the sheets of wb into pdfWriter page by page, using the page size and drawing flags
	// of gridIndex when one is given, or A4 with a 60-point margin and no grid or headers
	// otherwise. Charts and tables use separate views; progress is reported after each sheet, and
	// failures go to progressHandle.onError instead of propagating.
	public static void writePdf(Context context, ProgressTracker progressHandle, SheetGridIndex gridIndex,
			ExcelViewer excelViewer, org.apache.poi.hssf.usermodel.ax wb, PdfWriter pdfWriter, PdfCanvas pdfCanvas,
			ExportOption[] options) {
		if (context == null || wb == null) {
			return;
		}
		TableView tableView = null;
		tableView = excelViewer != null ? excelViewer.getTableView() : null;
		PdfTableView pdfTableView = null;
		try {
			UnitConverter converter = new UnitConverter(context);
			converter.setZoom(100);
			int pdfWidth;
			int pdfHeight;
			int marginLeft;
			int marginTop;
			if (gridIndex != null) {
				pdfWidth = converter.pointsToPixels(gridIndex.getPageWidth());
				pdfHeight = converter.pointsToPixels(gridIndex.getPageHeight());
				marginLeft = converter.pointsToPixels(60);
				marginTop = converter.pointsToPixels(60);
			} else {
				// A4 в точках (72 dpi)
				pdfWidth = converter.pointsToPixels(595);
				pdfHeight = converter.pointsToPixels(842);
				marginLeft = converter.pointsToPixels(60);
				marginTop = converter.pointsToPixels(60);
			}

			// totalRows is the progress denominator: each chart sheet counts as 20 and each table
			// sheet as sheet.g + 1. For example, a table with g of 99 plus one chart gives 120, so
			// progress reads 83 after the table and 100 after the chart.
			int sheetCount = wb.j();
			long totalRows = 0;
			if (wb != null) {
				for (int sh = 0, count = wb.j(); sh < count; sh++) {
					org.apache.poi.hssf.usermodel.aq sheet = wb.f(sh);
					if (sheet.b.c_3) {
						totalRows += 20; // фиксированный "объём" для графика
					} else {
						totalRows += sheet.g + 1;
					}
				}
			}
			pdfTableView = new PdfTableView(context);
			if (tableView != null) {
				// The viewer's fonts manager is wired into the canvas and table view only below
				// API 24 and when the writer is not a NativePdfWriter.
				if (Build.VERSION.SDK_INT < 24 && !(pdfWriter instanceof NativePdfWriter)) {
					if (pdfCanvas instanceof FontAwarePdfCanvas) {
						((FontAwarePdfCanvas) pdfCanvas).setFontsManager(tableView.getFontManager());
					}
					pdfTableView.setFontsManager(tableView.getFontManager());
				}
			}
			pdfTableView.setActivity(excelViewer);
			if (gridIndex == null) {
				pdfTableView.setGridDrawn(false);
				pdfTableView.setSheetNameDrawn(true);
				pdfTableView.setHeadersDrawn(false);
			} else {
				pdfTableView.setGridDrawn(gridIndex.gridDrawn);
				pdfTableView.setSheetNameDrawn(gridIndex.sheetNameDrawn);
				pdfTableView.setHeadersDrawn(gridIndex.headersDrawn);
			}
			pdfTableView.setPdfCanvas(pdfCanvas);
			pdfTableView.setPdfWriter(pdfWriter);
			// The table view spans from the margin to the page size minus one margin; at 1:1
			// conversion, a 595-wide page with margin 60 lays out from 60 to 535.
			int contentRight = pdfWidth - marginLeft;
			int contentBottom = pdfHeight - marginTop;
			pdfTableView.layout(marginLeft, marginTop, contentRight, contentBottom);
			pdfTableView.setZoomForTumbnail(100);
			long rowOffset = 0;
			ChartPdfView chartView = null;
			for (int index = 0; index < sheetCount; index++) {
				// Sheets for which wb.d or wb.e is true, and sheets that gridIndex excludes, are
				// skipped and add nothing to rowOffset.
				if (wb.d(index) || wb.e(index)) {
					continue;
				}
				org.apache.poi.hssf.usermodel.aq sheet = wb.f(index);
				if (gridIndex != null && !gridIndex.includesSheet(sheet)) {
					continue;
				}
				String sheetName = wb.c(index);
				if (sheet.b.c_3) {
					// A single ChartPdfView is created lazily and reused for every chart sheet.
					if (chartView == null) {
						chartView = new ChartPdfView(context);
						chartView.layout(marginLeft, marginTop, pdfWidth - 2 * marginLeft, pdfHeight - 2 * marginTop);
					}
					if (sheet.b.c() <= 0) {
						chartView.setChart(wb, null, index);
					} else {
						chartView.setChart(wb, sheet.b(0), index);
					}
					chartView.exportPage(pdfWriter, pdfCanvas, pdfWidth, pdfHeight, context);
					rowOffset += 20;
				} else {
					pdfTableView.loadSheet(index, wb);
					TableSheet pdfTableSheet = pdfTableView.getTableSheet();
					float factor;
					int availWidth = pdfWidth - 2 * marginLeft;
					int availHeight = pdfHeight - 2 * marginTop;
					if (gridIndex == null) {
						factor = SheetGridIndex.computeScale(pdfTableSheet, converter, availWidth, availHeight, (byte) 1);
					} else {
						factor = gridIndex.getScale(pdfTableSheet, converter, availWidth, availHeight);
					}
					// A factor above 1 enlarges the page, the margins and the layout by the same
					// factor before exporting. For example, 1.5 on a 595 width gives a 892 page
					// with a left of 89. The base layout is restored afterwards so the next sheet
					// starts unscaled.
					if (factor > 1.0F) {
						int scaledWidth = (int) (pdfWidth * factor);
						int scaledHeight = (int) (pdfHeight * factor);
						int scaledTop = (int) (marginTop * factor);
						int scaledLeft = (int) (marginLeft * factor);
						int needWidth = scaledWidth - scaledLeft;
						int needHeight = scaledHeight - scaledTop;
						pdfTableView.layout(scaledLeft, scaledTop, needWidth, needHeight);
						int positionCorrection = scaledTop;
						pdfTableView.exportPages(context, scaledWidth, scaledHeight, scaledLeft, scaledTop, factor,
								progressHandle, rowOffset, totalRows, positionCorrection, sheetName, options);
						pdfTableView.layout(marginLeft, marginTop, contentRight, contentBottom);
					} else {
						pdfTableView.exportPages(context, pdfWidth, pdfHeight, marginLeft, marginTop, 1.0f, progressHandle,
								rowOffset, totalRows, marginTop, sheetName, options);
					}
					rowOffset += sheet.g + 1;
				}
				if (progressHandle != null) {
					int progressPercent = (int) (100L * rowOffset / totalRows);
					progressHandle.onProgress(progressPercent);
				}
			}
			// A writer left with no pages receives one empty page, so the output always has at
			// least one page.
			int pageCount = pdfWriter.getPageCount();
			if (pageCount <= 0) {
				pdfWriter.newPage(pdfWidth, pdfHeight, UnitConverter.scale(context, 1.0F));
				pdfWriter.endPage();
			}
			// Clearing the activity and fonts manager releases the viewer references held by the
			// export view; nulling the local keeps the catch block from repeating this.
			pdfTableView.setActivity(null);
			pdfTableView.setFontsManager(null);
			// ресурсы уже освобождены, при ошибке ниже повторно не освобождаем
			pdfTableView = null;
			if (wb != null && tableView != null) {
				wb.u = tableView;
			}
			if (excelViewer != null) {
				excelViewer.releaseActionBar();
			}
			System.gc();
		} catch (Throwable throwable) {
			com.g.a.a.a.a.a.a_2.a(throwable);
			if (pdfTableView != null) {
				pdfTableView.setActivity(null);
				pdfTableView.setFontsManager(null);
			}
			try {
				if (pdfTableView != null) {
					pdfTableView.setActivity(null);
					pdfTableView.setFontsManager(null);
				}
				if (wb != null && tableView != null) {
					wb.u = tableView;
				}
			} catch (Throwable ex) {
			}
			if (progressHandle != null) {
				progressHandle.onError(throwable);
			}
			if (excelViewer != null) {
				excelViewer.releaseActionBar();
			}
			System.gc();
		}
	}

	// Skips thumbnail work when no workbook is loaded; a null bitmap from createPreviewBitmap
	// leaves the previous thumbnail in place.
	@Override
	protected final void refreshThumbnail() {
		try {
			if (this.workbook == null) {
				return;
			}

			Bitmap previewBitmap = createPreviewBitmap();

			if (previewBitmap != null) {
				setThumbnail(previewBitmap);
			}
		} catch (Throwable ignore) {
		}
	}
}
