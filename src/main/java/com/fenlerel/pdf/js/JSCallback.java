/*
 * Exposes the msApp bridge object that form scripts call. Each callback either hands a value
 * straight to the JSEngine or wraps its work in a UITask. A UITask is started from the script
 * thread, posts its onStart to the Android main thread and blocks until onStart, or a dialog it
 * opens, passes back a string through setResult. Field reads return the value as script literal
 * text, with numbers bare and other text in double quotes. Field writes, display changes and
 * recalculation touch the document on the main thread, then notify the engine's field listeners or
 * queue further scripts.
 */
package com.fenlerel.pdf.js;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.errors.reporting.CrashReporter;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFButtonField;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.form.PDFForm;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFTextFormField;

public class JSCallback {
    /**
     * Shared by every task below: it supplies the document, the Android context and the sinks for
     * events, results and exceptions.
     */
    JSEngine engine;

    JSCallback(JSEngine engine){
        this.engine = engine;
    }

    /**
     * Maps the icon code to a dialog title: 0 gives Error, 1 Warning and 3 Info, and any other
     * code leaves the title null. It then blocks the calling script until the dialog is dismissed
     * and returns the pressed button's code. A non-integer icon or button string throws
     * NumberFormatException out of the call.
     */
    @JavascriptInterface
    public String alert(String message, String textIcon, String btnType, String doTitle){
        String title = null;
        int icon, buttons;
        icon = Integer.parseInt(textIcon);
        switch (icon){
            case 0: title = "Error"; break; //The icon is an error icon.
            case 1: title = "Warning"; break; //The icon is a warning icon.
            case 3: title = "Info"; break; //The icon is an info icon.
        }
        buttons =  Integer.parseInt(btnType);

        return new ShowAlertTask(title, message, buttons).awaitResult();
    }

    /**
     * The three event setters store the script's final event.value, event.change and event.rc on
     * the engine directly from the script thread, with no UITask.
     */
    @JavascriptInterface
    public void setEventValue(String val){
        engine.onEventValue(val);
    }

    @JavascriptInterface
    public void setEventChange(String val){
        engine.onEventChange(val);
    }

    @JavascriptInterface
    public void setEventResultCode(String val){
        engine.onEventResultCode(val);
    }

    /**
     * Stores the error through a UITask and waits, so the script thread goes on only after the
     * engine holds the error.
     */
    @JavascriptInterface
    public void onException(String desc){
        new StringBuilder().append("onException( ").append(desc).append(")");
        new SetExceptionTask(desc).awaitResult();
    }

    /**
     * Called at the end of each wrapped script. Going through a UITask makes the script thread
     * wait until the main thread has cleared the script result.
     */
    @JavascriptInterface
    public void onScriptEnd(){
        new UITask() {
            @Override
            void onStart() {
                engine.setScriptResult(null);
                setResult(null);
            }
        }.awaitResult();
    }

    /**
     * Turns text into a double-quoted script string literal; null stays null. Backslashes are
     * doubled before quotes are escaped, because otherwise the backslash added before each quote
     * would be doubled as well: the text a"b\c becomes "a\"b\\c".
     */
    static String quote(String value){
        if (value == null)
            return null;
        return '"'+value .replace("\\", "\\\\").replace("\"", "\\\"")+'"';
    }

    /**
     * True only for text that Double.parseDouble accepts and that, after an optional minus,
     * neither starts with a dot nor has a redundant leading zero. Traces: 12 and 0 give true, -0.5
     * passes because a dot follows its zero, and 007 and .5 give false. Null gives false, and an
     * empty string also gives false because it throws NumberFormatException.
     */
    static boolean isNumericLiteral(String str){
        if (str == null)
            return false;
        try {
            double d = Double.parseDouble(str);

            // ch indexes the first character after an optional minus sign.
            int ch = str.charAt(0)=='-' ? 1 : 0;

            if (str.charAt(ch) == '.')
            	return false;
            
            // A leading zero is accepted only when it is the whole number or a dot follows it, so
            // 0 and 0.25 pass while 01 fails.
            if (str.charAt(ch) == '0'){
            	int len = str.length();
            	if (len == ch + 1)
            		return true;
            	
            	ch++;
            	
            	if (str.charAt(ch) == '.')
            		return true;
            	
            	return false;
            }
            
            
            
        } catch(NumberFormatException nfe) {
            return false;
        }

        return true;
    }

    /**
     * Blocks the script thread while the main thread reads the field. Returns literal text, or
     * null when the form or field can't be read.
     */
    @JavascriptInterface
    public String getFieldValue(final String name){
        return new GetFieldValueTask(name).awaitResult();
    }

    class GetFieldValueTask extends UITask {
        String fieldName;

        GetFieldValueTask(String name){
            this.fieldName = name;
        }

        @Override
        void onStart() {
            setResult(valueToString(fieldName));
        }

        /**
         * Text fields keep numeric text bare and quote the rest, and a null text value stays null
         * because quote passes null through. Button values are always quoted. For choice fields
         * with no export values the current value is used; with exactly one export value, that
         * value is used. Either is quoted unless numeric, so an export value of 5 gives 5 and Yes
         * gives "Yes". Any other field type logs a warning and gives null.
         */
        private String valueToString(String name){
            PDFForm form;
            try {
                // A PDFError while getting the form is reported and treated as no value.
                form = engine.getDocumnet().getForm();
            } catch (PDFError e) {
                CrashReporter.report(e);
                return null;
            }

            PDFFormField field = form.getField(name);
            if (field == null)
                return null;
            if (field instanceof PDFTextFormField){
                PDFTextFormField textField = (PDFTextFormField) field;
                String value = textField.getValue();
                //if the value of a field is a numeric literal) - the value is returned as a number
                if (!isNumericLiteral(value))
                    value = quote(value);
                new StringBuilder().append("   Field(\"").append(name).append("\").value >>> ").append(value);
                return value;
            } else if (field instanceof PDFButtonField){
                PDFButtonField buttonField = (PDFButtonField) field;
                String value = quote(buttonField.getValue());
                new StringBuilder().append("   Field(\"").append(name).append("\").value >>> ").append(value);
                return value;
            } else if (field instanceof PDFChoiceField){
                PDFChoiceField choiceField = ((PDFChoiceField) field);
                String[] values = choiceField.getExportValue();
                String value = null;
                if (values.length == 0){
                    value = choiceField.getValue();
                    //The value of a combo box field is returned as a string unless the exportValue is set to a numeric literal
                    if (value != null && !isNumericLiteral(value))
                        value = quote(value);
                } else if (values.length == 1){
                    value = values[0];
                    //The value of a combo box field is returned as a string unless the exportValue is set to a numeric literal
                    if (!isNumericLiteral(value)){
                        value = quote(value);
                    }
                } else {
                    String val = values[0];
                    if (!isNumericLiteral(val)){
                        val = quote(val);
                    }
                    String array = "["+val;
                    for (int i = 1; i< values.length; i++){
                        val = values[i];
                        if (!isNumericLiteral(val)){
                            val = quote(val);
                        }
                        array += ", "+val;
                    }
                    new StringBuilder().append(array).append("]");
                }
                new StringBuilder().append("   Field(\"").append(name).append("\").value >>> ").append(value);
                return value;
            }
            Log.w("JSCallback", "Unsupported field type");
            return null;
        }
    };

    /**
     * Writes a text field on the main thread while the document is locked; other field types are
     * only logged. After the write it notifies listeners of a non-user update, and fieldValidate
     * queues the field's Validate script on the script thread.
     */
    class SetFieldValueTask extends UITask {
        String fieldName;
        String value;

        SetFieldValueTask(String name, String value){
            this.fieldName = name;
            this.value = value;
        }

        @Override
        void onStart() {
            engine.getDocumnet().onLock(0);
            try {
                final String name = fieldName;
                PDFFormField field = engine.getDocumnet().getForm().getField(name);
                if (field != null){
                    if (field instanceof PDFTextFormField){
                        engine.document.onLock(0);
                        ((PDFTextFormField)field).setValue(value);
                        engine.document.onUnlock(0);
                        engine.onFieldUpdate(fieldName, false);
                        engine.fieldValidate(field);
                    } else {
                        Log.w("JSCallback", "Unsupported field type");
                    }
                }
            } catch (PDFError e) {
                CrashReporter.report(e);
            }
            // The unlock comes after the catch, so a PDFError from getForm still releases the lock
            // taken at the top.
            engine.getDocumnet().onUnlock(0);
            setResult(null);
        }
    };

    /**
     * arg1 is script literal text, and JSValue unquotes a string literal: "a\nb" stores a, a line
     * break, then b. The text null or undefined stores an empty string. A PDFError while parsing
     * is reported and the field stays unchanged.
     */
    @JavascriptInterface
    public void setFieldValue(String name, String arg1){
        JSValue value;
        try {
            value = new JSValue(arg1);
        } catch (PDFError e) {
            CrashReporter.report(e);
            return;
        }
        String stringValue = value.toString();
        new SetFieldValueTask(name, stringValue).awaitResult();
    }

    @JavascriptInterface
    public String getFieldChildren(final String fieldName){
        return new GetFieldChildrenTask(fieldName).awaitResult();
    }

    class GetFieldChildrenTask extends UITask {
        String fieldName;

        GetFieldChildrenTask(String name) {
            this.fieldName = name;
        }

        @Override
        void onStart() {
            setResult(buildChildrenArray(fieldName));
        }

        /**
         * Builds script array text from the children's full names, each prefixed with the parent's
         * full name and quoted, separated by a comma and a line break. A parent addr with children
         * city and zip gives ["addr.city", line break, "addr.zip"]. A missing field gives null,
         * while a field with no children list gives the text null.
         */
        private String buildChildrenArray(String name){
            PDFForm form;
            try {
                form = engine.getDocumnet().getForm();
            } catch (PDFError e) {
                CrashReporter.report(e);
                return null;
            }

            PDFFormField field = form.getField(name);
            if (field == null)
                return null;

            //fully qualified name
            String prefix = field.getFullName();

            String array = "[";
            String[] names = field.getChildrenNames();
            if (names == null)
                return "null";
            for (int i = 0; i < names.length; i++){
                String fullName = prefix + "." + names[i];
                array += quote(fullName);
                if (i+1 < names.length){
                    array += ",\n";
                }
            }
            array += "]";
            return array;
        }
    }

    /**
     * Runs the calculation pass on the main thread and waits for it. calculateForm returns at once
     * when calculations are off; otherwise it only queues each Calculate script on the single
     * script thread, so those scripts run after the calling script ends.
     */
    @JavascriptInterface
    public void docCalculateNow(){
        new UITask() {
            @Override
            void onStart() {
                engine.calculateForm();
                setResult(null);
            }
        }.awaitResult();
    }

    @JavascriptInterface
    public void setCalculationsEnabled(String value){
        boolean var = Boolean.parseBoolean(value);

        // Null, false and undefined turn calculations off. Numeric text turns them on unless it
        // equals zero, and any other text turns them on: 0 gives off, 2 gives on, and an empty
        // string or true gives on.
        if (value == null || value.compareTo("false") == 0 || value.compareTo("undefined")==0)
            var = false;
        else if (isNumericLiteral(value))
        	var = Double.parseDouble(value) != 0.0;
        else 
        	var = true;
        
        engine.setCalculationsEnabled(var);
    }

    @JavascriptInterface
    public String calculationsEnabled(){
        // Reports the flag as the text true or false.
        return engine.calculationsEnabled() ? "true" : "false";
    }

    class IsBoxCheckedTask extends UITask {
        String fieldName;
        int annotationIndex;

        public IsBoxCheckedTask(String name, int index){
            this.fieldName = name;
            this.annotationIndex = index;
        }

        @Override
        void onStart() {
            try {
                PDFFormField field = engine.getDocumnet().getForm().getField(fieldName);
                boolean result = false;
                if (field != null){
                    WidgetAnnotation annotations[] = field.getAnnotations();
                    // A missing field, a null widget list or an index outside 0 to length-1 all
                    // answer false, as does a PDFError while reading the form.
                    if (annotations != null && annotationIndex>= 0 && annotationIndex < annotations.length){
                        result = annotations[annotationIndex].isBoxChecked();
                    }
                }
                if (result)
                    setResult("true");
                else
                    setResult("false");
            } catch (PDFError e) {
                setResult("false");
            }
        }
    };

    /**
     * index chooses which of the field's widget annotations is tested.
     */
    @JavascriptInterface
    public String isFieldBoxChecked(String name, int index){
        return new IsBoxCheckedTask(name, index).awaitResult();
    }

    /**
     * A display value that is not an integer is ignored. Values 0 to 3 select visible, hidden, no
     * print or no view in SetFieldDisplayTask.
     */
    @JavascriptInterface
    public void setFieldDisplay(String name, String value){
        int constant;
        try {
            constant = Integer.parseInt(value);
        } catch (NumberFormatException e){
            return;
        }
        new SetFieldDisplayTask(engine, name, constant).awaitResult();
    }

    /**
     * Shows the alert on the main thread and completes only when the dialog is dismissed. The
     * script thread therefore stays blocked for as long as the dialog is open.
     */
    class ShowAlertTask extends UITask {
        String message, title;
        int buttonType;

        ShowAlertTask(String title, String msg, int buttonType){
           this.message = msg;
            this.title = title;
            this.buttonType = buttonType;
        }

        @Override
        public void onStart() {
            AlertDialog.Builder ad = new AlertDialog.Builder(engine.getContext());
            ad.setTitle(title);
            ad.setMessage(message);
            // Button type 1 gives OK and Cancel, 2 gives Yes and No, and 3 gives Yes, No and
            // Cancel; any other value shows OK alone.
            switch(buttonType){
                case 1: //OK and CANCEL buttons
                    ad.setPositiveButton(R.string.pdf_btn_ok, buttonListener);
                    ad.setNeutralButton(R.string.pdf_btn_cancel, buttonListener);
                    break;
                case 2://Yes and No buttons
                    ad.setPositiveButton(R.string.pdf_btn_yes, buttonListener);
                    ad.setNegativeButton(R.string.pdf_btn_no, buttonListener);
                    break;
                case 3://YES, NO and CANCEL buttons
                    ad.setPositiveButton(R.string.pdf_btn_yes, buttonListener);
                    ad.setNegativeButton(R.string.pdf_btn_no, buttonListener);
                    ad.setNeutralButton(R.string.pdf_btn_cancel, buttonListener);
                    break;
                default:
                    ad.setPositiveButton(R.string.pdf_btn_ok, buttonListener); //0 OK button only
            }
            final AlertDialog dialog = ad.show();
            // The result is set on dismissal, which follows a button click, so result2 already
            // holds the pressed button's code. Dismissing without a button returns null.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialo) {
                    setResult(result2);
                }
            });
        }

        /**
         * Code of the pressed button as text: 1 OK, 2 Cancel, 3 No, 4 Yes.
         */
        String result2 = null;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // BUTTON1, BUTTON2 and BUTTON3 are the positive, negative and neutral buttons.
                // Positive means Yes when buttonType is 2 or more, and OK otherwise. Cancel is
                // always the neutral button, so it maps to 2.
                switch(which){
                    case DialogInterface.BUTTON1:
                    	if (buttonType >= 2)
                    		result2 = "4"; //yes;
                    	else
                    		result2 = "1"; //ok
                        break;
                    case DialogInterface.BUTTON2:
                        result2 = "3"; //no
                        break;
                    case DialogInterface.BUTTON3:
                        result2 = "2"; //cancel
                        break;
                }
            }
        };
    };


    /**
     * Runs onStart on the main thread and hands its string back to the waiting worker thread.
     * Every onStart must call setResult, directly or through a callback, or the caller waits
     * forever.
     */
    static abstract class UITask {

        private String result;

        /**
         * awaitResult holds the monitor from posting until wait releases it, and setResult needs
         * that same monitor. A result set at once on the main thread therefore can't arrive before
         * the caller waits and be missed. Calling from the main thread would block the very thread
         * onStart needs, hence the exception.
         */
        final synchronized String awaitResult(){
            if (Thread.currentThread() == Looper.getMainLooper().getThread())
                throw new RuntimeException("Should not be started on main therad");

            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    UITask.this.onStart();
                }
            });

            try {
                // An interrupt is reported, and whatever result is held is returned, which is null
                // if none was set.
                wait();
            } catch (InterruptedException e) {
                CrashReporter.report(e);
            }
            return result;
        }

        abstract void onStart();

        final synchronized void setResult(String value){
            result = value;
            notify();
        }
    }

    /**
     * Hands the error text to the engine, which keeps it as the last exception and traces it.
     */
    class SetExceptionTask extends UITask {
        String message;

        SetExceptionTask(String message){
            this.message = message;
        }

        @Override
        void onStart() {
            engine.setException(message);
            setResult(null);
        }
    }
}
