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
import com.fenlerel.pdf.form.PDFFormField;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs form scripts in a WebView bound to a native engine created for the document handle.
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
     * Initialize the Javascript Engine.
     *
     * @param handle - handle to PDFDocument
     */
    protected native int init(long handle);

    /**
     * Cleanup the resources associated with the Javascript Engine.
     */
    protected native void destroy();

    /**
     * Called before a document is to be opened to execute open document actions
     */
    protected native int docOpen();


    /**
     * Execute the javascript source code.
     * @param script the code to be executed
     */
    protected native int appInit(String script);

    /**
     * Calculate the form.
     */
    public native int calculateForm();

    /**
     *
     * @return true if calculations are enabled and false otherwise
     */
    public native boolean calculationsEnabled();

    /**
     * Enable/disable calculations
     */
    public native void setCalculationsEnabled(boolean enabled);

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
    public native int fieldKeystroke(PDFFormField target, int selStart, int selEnd, String change, boolean isWillCommit, String value);

    /**
     * Trigger field mouse down event.
     *
     * @param value
     *  A string that contains the current value of the field, or null if it is unknown.
     *           For multiple-selection list boxes, the first (or only) selected value.
     */
    public native int fieldMouseDown(PDFFormField field, String value);

    /**
     * Trigger field mouse up event.
     *
     * @param value
     *  A string that contains the current value of the field, or null if it is unknown.
     *           For multiple-selection list boxes, the first (or only) selected value.
     */
    public native int fieldMouseUp(PDFFormField field, String value);

    /**
     * Trigger field validate event.
     */
    public native int fieldValidate(PDFFormField field);

    /**
     * Trigger link mouse up event.
     *
     * @param link - the link url
     */
    public native int linkMouseUp(String link);

    /**
     * Callback from javascript engine when the field value is set
     */
    protected native int onEventValue(String value);

    /**
     * Callback from javascript engine when the change field is filled in the event object.
     */
    protected native int onEventChange(String value);

    /**
     * Callback from javascript engine when the rc field is filed in the event object.
     */
    protected native int onEventResultCode(String value);

    /**
     * Callback from javascript engine when an exception is encountered while running the javascript code.
     */
    protected native int setException(String string);

    /**
     * Called at the end of a script execution.
     */
    protected native int setScriptResult(String string);

    public static interface OnFieldUpdateListener {
        public void onFieldUpdate(String fieldName, boolean userUpdated);
    }
}
