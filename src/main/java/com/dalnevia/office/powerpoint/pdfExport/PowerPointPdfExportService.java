/*
 * Exports a presentation file to PDF in two stages. The first stage loads the file:
 * startExportImpl initializes PowerPointContext and calls loadFile, which picks a loader from the
 * recognized format and starts it with this service as its listener. The loader reports back
 * through Finished, Error, Canceled and NotifyProgress. Finished takes the loaded presentation and
 * starts the PDF export, either at once or through a callback. _loader is set only while loading
 * and _exporter only while exporting; cancelExport clears both. Progress from loading is mapped to
 * roughly the first third of the range and export progress to the rest.
 */
package com.dalnevia.office.powerpoint.pdfExport;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.pptx.loader.PptxLoader;
import com.fenlerel.registration2.FeaturesCheck;
import com.dalnevia.office.exceptions.UnsupportedFileFormatException;
import com.dalnevia.office.pdfExport.PdfExportService;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.PowerPointContext;
import com.dalnevia.office.powerpoint.formats.Recognizer;
import com.dalnevia.office.powerpoint.formats.encrypted.EncryptedPptxLoader;
import com.dalnevia.office.powerpoint.formats.drawml.OdpLoader;
import com.dalnevia.office.powerpoint.loader.DocumentLoaderBase;
import com.dalnevia.office.powerpoint.loader.ExportListener;
import com.dalnevia.office.powerpoint.loader.PowerPointDocumentLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.PictureLoader;
import org.apache.poi.hslf.usermodel.SlideShow;

public class PowerPointPdfExportService extends PdfExportService
    implements ExportListener
{
    /**
     * Presentation taken from the loader in Finished; it is cleared on cancel and when the export
     * finishes.
     */
    private SlideShow _exporter;
    /**
     * Non-null only while a load is in progress; Finished and cancelExport both null it.
     */
    private DocumentLoaderBase _loader;
    private DocumentSource _ppContext;

    public void Canceled()
    {
        notifyListenerExportCancel(null);
    }

    protected void cancelExport()
    {
        if(_loader != null)
        {
            // Flags the running loader as cancelled before the reference is dropped, so it can
            // stop its work.
            _loader.cancelled = true;
            _loader = null;
        }
        if(_exporter != null)
        {
            _exporter.k();
            _exporter = null;
        }
        super.cancelExport();
    }

    public void credentialsVerificationSuccessfull()
    {
    }

    private void createEncryptedPptxLoader()
    {
        _loader = new EncryptedPptxLoader(_inputFileUri, _ppContext, _tempFilesPackage, this);
    }

    private void createOdpLoader()
    {
        _loader = new OdpLoader(_inputFileUri, _tempFilesPackage, _ppContext, this);
    }

    private void createPptLoader(boolean flag)
        throws FileNotFoundException
    {
        _loader = new PowerPointDocumentLoader(getInputFile(), flag, _tempFilesPackage, this);
    }

    private void createPptxLoader()
    {
        _loader = new PptxLoader(_inputFileUri.getPath(), _tempFilesPackage, _ppContext, this);
    }

    public void Error(Throwable e)
    {
        notifyListenerExportCancel(e);
    }

    public void Finished()
    {
        Context context = getBaseContext();
        // After a cancel _loader is null, so a Finished call that arrives late does nothing.
        if(_loader == null)
            return;
        _exporter = _loader.getPresentation();
        _loader = null;
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        PictureLoader.Listener onReady = new PictureLoader.Listener() {

            public final void a()
            {
                // The callback may fire after a cancel or a completed export has cleared
                // _exporter, so it checks again before exporting.
                if(_exporter == null)
                {
                    return;
                } else
                {
                    _exporter.a(context, _outputFileUri, PowerPointPdfExportService.this, _ppContext, displaymetrics, _tempFilesPackage);
                    return;
                }
            }
        };
        _exporter.v.b = onReady;
        boolean flag = false;
        // flag becomes true if the a call on any slide returns true; each slide is called, even
        // after the first true.
        for(Slide slide : _exporter._slides)
            flag |= slide.a(displaymetrics.density * 2.0F);
        // Otherwise the export is started through the callback set above
        if(!flag)
            _exporter.a(context, _outputFileUri, this, _ppContext, displaymetrics, _tempFilesPackage);
    }

    private void notifyProgressUiThread(int progress)
    {
        // Integer division by 30; for example, 900 becomes 30.
        super.onPdfExportProgress(progress / 10 / 3);
    }

    public void NotifyProgress(final int i)
    {
        // Posts the value to the UI thread before forwarding it to the base class.
        runOnUiThread(new Runnable() {

            public final void run()
            {
                notifyProgressUiThread(i);
            }
        }
);
    }

    public void notifyCredentialsVerificationProgress(int i)
    {
    }

    public void onPdfExportFinished(boolean flag, Object obj, Throwable throwable, String s)
    {
        _exporter = null;
        super.onPdfExportFinished(flag, obj, throwable, s);
    }

    public void onPdfExportProgress(int i)
    {
        // Maps export progress into the later range: 0 becomes 33, 50 becomes 66 and 100 becomes
        // 99.
        super.onPdfExportProgress((i * 2) / 3 + 33);
    }

    protected void startExportImpl()
    {
        try
        {
            // Initialized by reflection; a failure is only logged, and PowerPointContext.get() is
            // still called below.
            Class contextClass = Class.forName("com.dalnevia.office.powerpoint.PowerPointContext");
            Method method = contextClass.getMethod("init", new Class[0]);
            method.invoke(null, new Object[0]);
        }
        catch(Throwable throwable)
        {
            Log.e("PowerPointContextGetter", "Can't init PowerPointContext", throwable);
        }
        _ppContext = PowerPointContext.get();
        loadFile();
    }

    public String providePassword()
    {
        // Returns an empty string when there is no binder or no password provider.
        if(_binder != null && _binder.getPasswordProvider() != null)
            return _binder.getPasswordProvider().getPassword();
        else
            return "";
    }

    private RandomAccessFile getInputFile()
        throws FileNotFoundException
    {
        // Opened read-only and handed to PowerPointDocumentLoader.
        File file = new File(_inputFileUri.getPath());
        return new RandomAccessFile(file, "r");
    }

    private void loadFile()
    {
        try
        {
            Recognizer.Format format = Recognizer.recognize(_inputFileUri.getPath());
            // Both PPT cases use the same loader; the boolean is true only for the
            // password-protected variant.
            switch(format)
            {
            case PPTX:
                createPptxLoader();
                break;

            case PASSWORD_PROTECTED_PPTX:
                createEncryptedPptxLoader();
                break;

            case PPT:
                createPptLoader(false);
                break;

            case PASSWORD_PROTECTED_PPT:
                createPptLoader(true);
                break;

            case ODP:
                // ODP is loaded only when that feature is enabled; otherwise the export is
                // cancelled with an exception that names the feature.
                if(FeaturesCheck.canRun(FeaturesCheck.OPEN_DOCS_FORMAT))
                {
                    createOdpLoader();
                    break;
                } else
                {
                    notifyListenerExportCancel(new UnsupportedFileFormatException(FeaturesCheck.OPEN_DOCS_FORMAT.getFeatureName()));
                    break;
                }

            // Formats with no loader cancel the export with no cause.
            default:
                notifyListenerExportCancel(null);
                break;
            }
            // The cancel branches leave _loader null, so no loader is started for them.
            if(_loader != null)
                _loader.start();
        }
        catch(Exception exception)
        {
            // Catches failures from recognition or loader construction, such as a missing input
            // file, and turns them into a cancel.
            ThrowableExtension.printStackTrace(exception);
            notifyListenerExportCancel(exception);
        }
    }
}
