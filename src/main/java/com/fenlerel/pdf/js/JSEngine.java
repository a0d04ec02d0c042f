package com.fenlerel.pdf.js;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.form.PDFButtonField;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFTextFormField;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDAnnotationAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.common.PDDestinationOrAction;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs a document's form scripts (open, keystroke, validate, calculate, mouse) in Rhino, with the
 * library scripts of assets/pdf/js; a WebView with the same msApp bridge stays for evaluate().
 */
public class JSEngine {
    PDFDocument document;
    WebView webView;
    public JSEngine(Context context, PDFDocument document) throws PDFError, IOException {
        this.document = document;
        // Native init runs first, so a failure throws before any WebView is created.
        PDFError.throwError(init(document.getHandle()));

        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);

        // The name "msApp" must match the calls emitted by the wrapper in evaluate and the bundled
        // scripts.
        webView.addJavascriptInterface(new JSCallback(this), "msApp");

        // Loading this page ends in onPageFinished, which sets pageLoaded. Until then evaluate
        // only queues.
        webView.loadData("<html></html>", "text/html", null);
        // Library scripts are handed to native appInit in this fixed order, before docOpen runs
        // the open actions.
        onAppInit("config.js");
        onAppInit("glob.js");
        onAppInit("util.js");
        onAppInit("field.js");
        onAppInit("form.js");
        docOpen();
    }

    /**
     * Releases native resources. This may run on the finalizer thread.
     */
    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
	public void evaluate(final String script) {
    	if (!pageLoaded){
    		pendingScript = script;
    		return;
    	}

        // The newline before ";msApp.onScriptEnd()" ends a trailing line comment, and the
        // semicolon ends a final statement that lacks one.
        String wrapped = "try{\n"+
                         script +
                         "\n;msApp.onScriptEnd();\n"+
                         "}catch(e){\n"+
                         "\tmsApp.onException(e.toString())\n"+
                         "}";
        // evaluateJavascript only exists from KitKat, so older versions go through a javascript:
        // URL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            webView.loadUrl("javascript:"+wrapped);
        }else{
        	webView.evaluateJavascript(wrapped, null);
        }
    }
    
    public void stop(){
    	webView.loadUrl("about:blank");
    	// Drops any script still waiting for the page load.
    	pendingScript = null;
    }

    /**
     * Reads the asset "pdf/js/" plus the file name as UTF-8 in 500-char chunks. Native rejection
     * throws PDFError.
     */
    public void onAppInit(String fileName) throws PDFError, IOException {
        Context context = webView.getContext();

        InputStream is = context.getAssets().open("pdf/js/"+fileName);
        InputStreamReader reader = new InputStreamReader(is, "utf8");
        StringBuffer sb = new StringBuffer();
        char[] buffer = new char[500];
        while(true){
            int res = reader.read(buffer);
            if (res < 0)
                break;
            sb.append(buffer, 0, res);
        }
        PDFError.throwError(appInit(sb.toString()));
    }

    public int fieldKeystroke(PDFFormField field, int selStart, int selEnd, String change, boolean isWillCommit) {
        // Passes null for the current field value.
        return fieldKeystroke(field, selStart, selEnd, change, isWillCommit, null);
    }

    public Context getContext() {
        return webView.getContext();
    }

    public PDFDocument getDocumnet() {
        return document;
    }

    List<OnFieldUpdateListener> fieldUpdateListeners;

    /**
     * Null and duplicate listeners are ignored; the list is created on first add.
     */
    public void addOnFieldUpdateListener(OnFieldUpdateListener listener){
        if (listener == null)
            return;

        if (fieldUpdateListeners == null){
            fieldUpdateListeners = new LinkedList<>();
        }

        if (fieldUpdateListeners.contains(listener)){
            return;
        }

        fieldUpdateListeners.add(listener);
    }

    /**
     * @see #addOnFieldUpdateListener(OnFieldUpdateListener)
     */
    public void removeOnFieldUpdateListener(OnFieldUpdateListener listener){
        if (fieldUpdateListeners != null){
            fieldUpdateListeners.remove(listener);
        }
    }

    /**
     * Notify all listeners that the field was updated.
     * @see #addOnFieldUpdateListener(OnFieldUpdateListener)
     */
    public void onFieldUpdate(String fieldName){
        onFieldUpdate(fieldName, false);
    }

    /**
     * Listeners are called in registration order on the calling thread.
     */
    public void onFieldUpdate(String fieldName, boolean userUpdate){
        if (fieldUpdateListeners == null)
            return;
        for (OnFieldUpdateListener listener : fieldUpdateListeners){
            listener.onFieldUpdate(fieldName, userUpdate);
        }
    }

    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm){
            new StringBuilder().append("[").append(cm.messageLevel()).append("] ").append(cm.message());
            // Script errors reported to the console go to the native engine as exceptions and are
            // consumed; other levels fall through.
            if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR){
                setException(cm.message());
                return true;
            }
            return super.onConsoleMessage(cm);
        };
    };

    WebViewClient webViewClient = new WebViewClient(){
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            new StringBuilder().append("Error: ").append(errorCode).append(" url: ").append(failingUrl).append(" ").append(description);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs the script queued by evaluate before the page had loaded.
            pageLoaded = true;
            if (pendingScript != null){
            	String script = pendingScript;
            	pendingScript = null;
            	evaluate(script);
            }
        }
    };

    boolean pageLoaded = false;
    String pendingScript;

    /**
     * The scripts run in Rhino on a thread of their own, as they ran beside the WebView: a call
     * here queues its script and returns, and the scripts reach the form through msApp (JSCallback),
     * which waits for the main thread.
     */
    private final ExecutorService scriptThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "PDF scripts");
            t.setDaemon(true);
            return t;
        }
    });
    private ScriptableObject scope;
    private volatile boolean calculations = true;
    volatile String eventValue;
    volatile String eventChange;
    volatile String eventResultCode;
    volatile String lastException;

    private static String literal(String s) {
        if (s == null)
            return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '"')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\r')
                sb.append("\\r");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Queues a script; its errors come back through setException.
     */
    private void run(final String script) {
        scriptThread.execute(new Runnable() {
            @Override
            public void run() {
                org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
                try {
                    cx.setOptimizationLevel(-1);
                    cx.getWrapFactory().setJavaPrimitiveWrap(false);
                    if (scope == null) {
                        scope = cx.initStandardObjects();
                        ScriptableObject.putProperty(scope, "msApp", org.mozilla.javascript.Context.javaToJS(new JSCallback(JSEngine.this), scope));
                    }
                    cx.evaluateString(scope, script, "pdf", 1, null);
                } catch (RhinoException e) {
                    setException(e.getMessage());
                } finally {
                    org.mozilla.javascript.Context.exit();
                }
            }
        });
    }

    /**
     * Runs a field's script with an event object; afterwards the event's outcome goes back through
     * msApp, and a committed value that the script accepted is written to the field.
     */
    private int runEvent(PDFFormField field, String eventName, String script, String value, String change,
                         int selStart, int selEnd, boolean willCommit) {
        if (script == null)
            return 0;
        String name = field == null ? null : field.getFullName();
        StringBuilder sb = new StringBuilder();
        sb.append("event = new Event(").append(literal(eventName)).append(", ").append(literal(name)).append(");\n");
        sb.append("event.value = ").append(literal(value)).append(";\n");
        sb.append("event.change = ").append(literal(change == null ? "" : change)).append(";\n");
        sb.append("event.selStart = ").append(selStart).append("; event.selEnd = ").append(selEnd).append(";\n");
        sb.append("event.willCommit = ").append(willCommit).append(";\n");
        sb.append("try {\n(function(){\n").append(script).append("\n}).call(doc);\n");
        sb.append("msApp.setEventValue(String(event.value));\n");
        sb.append("msApp.setEventChange(String(event.change));\n");
        sb.append("msApp.setEventResultCode(String(event.rc));\n");
        if (willCommit && name != null)
            sb.append("if (event.rc) msApp.setFieldValue(").append(literal(name)).append(", JSON.stringify(String(event.value)));\n");
        sb.append("msApp.onScriptEnd();\n} catch (e) { msApp.onException(String(e)); }");
        run(sb.toString());
        return 0;
    }

    private static String script(PDAction action) {
        return action instanceof PDActionJavaScript ? ((PDActionJavaScript) action).getAction() : null;
    }

    private static String value(PDFFormField field) {
        if (field instanceof PDFTextFormField)
            return ((PDFTextFormField) field).getValue();
        if (field instanceof PDFChoiceField)
            return ((PDFChoiceField) field).getValue();
        if (field instanceof PDFButtonField)
            return ((PDFButtonField) field).getValue();
        return null;
    }

    /**
     * Initialize the Javascript Engine.
     *
     * @param handle - handle to PDFDocument
     */
    protected int init(long handle) {
        return PDFHandles.get(handle, PDFDocument.class) == null ? PDFError.PDF_ERR_NOT_FOUND : PDFError.PDF_NO_ERROR;
    }

    /**
     * Cleanup the resources associated with the Javascript Engine.
     */
    protected void destroy() {
        scriptThread.shutdownNow();
    }

    /**
     * Called before a document is to be opened to execute open document actions
     */
    protected int docOpen() {
        try {
            PDDocumentCatalog catalog = document.getCatalog();
            if (catalog.getNames() != null && catalog.getNames().getJavaScript() != null) {
                Map<String, PDActionJavaScript> scripts = catalog.getNames().getJavaScript().getNames();
                if (scripts != null)
                    for (PDActionJavaScript js : scripts.values())
                        runEvent(null, "Open", js.getAction(), null, null, 0, 0, false);
            }
            PDDestinationOrAction open = catalog.getOpenAction();
            if (open instanceof PDActionJavaScript)
                runEvent(null, "Open", ((PDActionJavaScript) open).getAction(), null, null, 0, 0, false);
        } catch (PDFError e) {
            return e.errorCode();
        } catch (IOException e) {
            return PDFError.PDF_ERR_INVALID_FORMAT;
        }
        return PDFError.PDF_NO_ERROR;
    }


    /**
     * Execute the javascript source code.
     * @param script the code to be executed
     */
    protected int appInit(String script) {
        run(script);
        return PDFError.PDF_NO_ERROR;
    }

    /**
     * Calculate the form.
     */
    public int calculateForm() {
        if (!calculations)
            return PDFError.PDF_NO_ERROR;
        try {
            PDAcroForm form = document.getCatalog().getAcroForm();
            if (form == null)
                return PDFError.PDF_NO_ERROR;
            COSArray order = form.getCOSObject().getCOSArray(COSName.CO);
            List<PDField> fields = new ArrayList<PDField>();
            if (order != null) {
                for (int i = 0; i < order.size(); i++)
                    for (PDField f : form.getFieldTree())
                        if (f.getCOSObject() == order.getObject(i))
                            fields.add(f);
            }
            for (PDField f : fields) {
                PDFFormField field = document.getForm().wrap(f);
                String script = f.getActions() == null ? null : script(f.getActions().getC());
                runEvent(field, "Calculate", script, value(field), null, 0, 0, true);
            }
        } catch (PDFError e) {
            return e.errorCode();
        }
        return PDFError.PDF_NO_ERROR;
    }

    /**
     *
     * @return true if calculations are enabled and false otherwise
     */
    public boolean calculationsEnabled() {
        return calculations;
    }

    /**
     * Enable/disable calculations
     */
    public void setCalculationsEnabled(boolean enabled) {
        calculations = enabled;
    }

    /**
     * Trigger field keystroke events.
     *
     * @param target - the keystroke event target
     * @param selStart - start of the changing text
     * @param selEnd - end of the changing text
     * @param change - text to be replaced in range selStart to selEnd
     * @param isWillCommit - if true, this is a will commit action otherwise it is a keystroke action
     * @param value - the current value of the field
     */
    public int fieldKeystroke(PDFFormField target, int selStart, int selEnd, String change, boolean isWillCommit, String value) {
        PDFormFieldAdditionalActions aa = target.getPDField().getActions();
        return runEvent(target, "Keystroke", aa == null ? null : script(aa.getK()), value, change, selStart, selEnd, isWillCommit);
    }

    private PDAnnotationAdditionalActions widgetActions(PDFFormField field) {
        List<PDAnnotationWidget> widgets = field.getPDField().getWidgets();
        return widgets.isEmpty() ? null : widgets.get(0).getActions();
    }

    /**
     * Trigger field mouse down event.
     *
     * @param value
     *  A string that contains the current value of the field, or null if it is unknown.
     *           For multiple-selection list boxes, the first (or only) selected value.
     */
    public int fieldMouseDown(PDFFormField field, String value) {
        PDAnnotationAdditionalActions aa = widgetActions(field);
        return runEvent(field, "Mouse Down", aa == null ? null : script(aa.getD()), value, null, 0, 0, false);
    }

    /**
     * Trigger field mouse up event.
     *
     * @param value
     *  A string that contains the current value of the field, or null if it is unknown.
     *           For multiple-selection list boxes, the first (or only) selected value.
     */
    public int fieldMouseUp(PDFFormField field, String value) {
        PDAnnotationAdditionalActions aa = widgetActions(field);
        String script = aa == null ? null : script(aa.getU());
        List<PDAnnotationWidget> widgets = field.getPDField().getWidgets();
        if (script == null && !widgets.isEmpty())
            script = script(widgets.get(0).getAction());
        return runEvent(field, "Mouse Up", script, value, null, 0, 0, false);
    }

    /**
     * Trigger field validate event.
     */
    public int fieldValidate(PDFFormField field) {
        PDFormFieldAdditionalActions aa = field.getPDField().getActions();
        return runEvent(field, "Validate", aa == null ? null : script(aa.getV()), value(field), null, 0, 0, false);
    }

    /**
     * Trigger link mouse up event.
     *
     * @param link - the link url
     */
    public int linkMouseUp(String link) {
        if (link != null && link.startsWith("javascript:"))
            return runEvent(null, "Mouse Up", link.substring("javascript:".length()), null, null, 0, 0, false);
        return PDFError.PDF_NO_ERROR;
    }

    /**
     * Callback from javascript engine when the field value is set
     */
    protected int onEventValue(String value) {
        eventValue = value;
        return PDFError.PDF_NO_ERROR;
    }

    /**
     * Callback from javascript engine when the change field is filled in the event object.
     */
    protected int onEventChange(String value) {
        eventChange = value;
        return PDFError.PDF_NO_ERROR;
    }

    /**
     * Callback from javascript engine when the rc field is filed in the event object.
     */
    protected int onEventResultCode(String value) {
        eventResultCode = value;
        return PDFError.PDF_NO_ERROR;
    }

    /**
     * Callback from javascript engine when an exception is encountered while running the javascript code.
     */
    protected int setException(String string) {
        lastException = string;
        PDFTrace.e("Form script: " + string);
        return PDFError.PDF_NO_ERROR;
    }

    /**
     * Called at the end of a script execution.
     */
    protected int setScriptResult(String string) {
        return PDFError.PDF_NO_ERROR;
    }

    public static interface OnFieldUpdateListener {
        public void onFieldUpdate(String fieldName, boolean userUpdated);
    }
}
