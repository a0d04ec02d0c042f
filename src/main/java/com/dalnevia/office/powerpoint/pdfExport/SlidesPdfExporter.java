package com.dalnevia.office.powerpoint.pdfExport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.fenlerel.awt.AndroidGraphics;
import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.office.pdfExport.CanvasPdfWriter;
import com.dalnevia.office.pdfExport.DocumentWriter;
import com.dalnevia.office.pdfExport.PdfExportListener;
import com.dalnevia.office.pdfExport.PdfExportTask;
import com.dalnevia.office.pdfExport.PdfWriter;
import com.dalnevia.office.powerpoint.DocumentSource;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Renders the slides of a SlideShow into a PDF through the DocumentWriter chosen by the base task.
 * One constructor writes to a Uri and covers every slide; the other writes to a stream and uses a
 * PageSource to choose the pages. writeDocument sets up the shared AndroidGraphics for the writer
 * type: a PdfWriter gets a PdfCanvas with font maps, and a CanvasPdfWriter hands over a native
 * canvas for each page through a callback. It then draws each chosen slide as one page. Progress
 * is reported per page as a percentage of the range being drawn.
 */
public final class SlidesPdfExporter extends PdfExportTask
{

    public SlidesPdfExporter(Context context, Uri uri, PdfExportListener listener, SlideShow slideShow, 
            DocumentSource documentsource, DisplayMetrics displaymetrics, TempFileFactory tempfilefactory)
    {
        super(uri, listener);
        initialize(context, slideShow, documentsource, displaymetrics, tempfilefactory);
    }

    public SlidesPdfExporter(Context context, OutputStream outputstream, PdfExportListener listener, SlideShow slideShow, 
            DocumentSource documentsource, DisplayMetrics displaymetrics, TempFileFactory tempfilefactory, PageSource pagesource)
    {
        super(outputstream, listener, pagesource);
        initialize(context, slideShow, documentsource, displaymetrics, tempfilefactory);
    }

    private void initialize(Context appContext, SlideShow slideShow, DocumentSource documentsource, DisplayMetrics displaymetrics, TempFileFactory tempfilefactory)
    {
        presentation = slideShow;
        graphics = new AndroidGraphics(documentsource);
        metrics = displaymetrics;
        context = appContext;
        // Flag 3 combines ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG; the color -1 is opaque white.
        Paint paint = new Paint(3);
        paint.setColor(-1);
        graphics.paint = paint;
        tempFiles = tempfilefactory;
        useKitKatWriter = true;
    }

    protected final void writeDocument(DocumentWriter writer)
    {
        // The x and y of this point serve as every page's width and height and as the clip bounds.
        Point point = SlideShow.a(presentation.pageSize);
        if(writer instanceof PdfWriter)
        {
            PdfWriter pdfwriter = (PdfWriter)writer;
            PdfCanvas pdfcanvas = new PdfCanvas(context, pdfwriter);
            graphics.typefaceMap = pdfcanvas.getTypefaceMap();
            // A new font map for each document, so fonts from an earlier export are not reused.
            graphics.fontMap = new HashMap();
            graphics.canvas = pdfcanvas;
            graphics.pdfCanvas = pdfcanvas;
            graphics.canvas.clipRect(0, 0, point.x, point.y);
            pdfwriter.fonts.tempFiles = tempFiles;
        } else
        if(writer instanceof CanvasPdfWriter)
        {
            CanvasPdfWriter.CanvasCallback canvasCallback = new CanvasPdfWriter.CanvasCallback() {

                public final void onPageCanvas(Canvas canvas)
                {
                    graphics.canvas = canvas;
                    graphics.usingNativeCanvas = true;
                }

                public final int getDpi()
                {
                    // Example: a density of 2.0 gives 288 dpi, the same resolution that drawSlide
                    // passes to beginPage.
                    return (int)(metrics.density * 144D);
                }

            }
;
            ((CanvasPdfWriter)writer).setCanvasCallback(canvasCallback);
        }
        graphics.scale = 1.0F;
        writer.beginDocument();
        drawSlides(writer, point, presentation._slides);
        AndroidGraphics currentGraphics = graphics;
        // The draw cache is cleared only on the native-canvas path, after all pages are drawn.
        if(currentGraphics.usingNativeCanvas)
            currentGraphics.drawCache.clear();
        writer.endDocument();
    }

    private void drawSlide(DocumentWriter writer, Point point, int i, List list, int first, int end)
    {
        writer.beginPage(point.x, point.y, metrics.density * 144F);
        // Page numbers given to the graphics are 1-based.
        graphics.pageNumber = i + 1;
        Slide slide;
        // A failure while drawing is caught, so the page is still ended with whatever was drawn
        // and the export goes on to the next slide.
        try
        {
            slide = (Slide)list.get(i);
            slide.a(graphics, false);
        }
        catch(Throwable throwable)
        {
            (new StringBuilder()).append("Failed to draw page (").append(i).append(") to PDF canvas: ").append(throwable.toString());
        }
        writer.endPage();
        // Example: for first 0, end 10 and i = 4, (5/10)*100 + 0.5 = 50.5, which truncates to 50.
        // The percentage starts again for each range.
        reportProgress((int)(float)((float)(i - first + 1) / (end - first) * 100F + 0.5));
    }

    private void drawSlides(DocumentWriter writer, Point point, List list)
    {
        int slideCount = list.size();
        if(pageSource != null)
        {
            int rangeCount = pageSource.getPageCount();
            int range = 0;
            while (range < rangeCount) 
            {
	            int first = pageSource.getPageIndex(range);
	            int last = pageSource.getPageOffset(range);
	            // An ALL_PAGES range draws the whole deck, whatever its stored bounds.
	            if(pageSource.isPageVisible(range))
	            {
	                first = 0;
	                last = slideCount - 1;
	            }
	            // Range ends are inclusive, and indices past the last slide are skipped. Example:
	            // range 2..5 over 4 slides draws slides 2 and 3 against a denominator of 4, so
	            // progress stops at 50.
	            for(int index = first; index <= last; index++)
	                if(index < slideCount)
	                    drawSlide(writer, point, index, list, first, last + 1);
	            
	            range++;
            }
        } else
        {
            // Without a page source, every slide is drawn in order.
            for(int j = 0; j < slideCount; j++)
                drawSlide(writer, point, j, list, 0, slideCount);

        }
    }

    private Context context;
    private AndroidGraphics graphics;
    private DisplayMetrics metrics;
    private SlideShow presentation;
    private TempFileFactory tempFiles;
}
