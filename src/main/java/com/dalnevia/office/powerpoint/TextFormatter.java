package com.dalnevia.office.powerpoint;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.SuggestionSpan;
import android.util.Log;
import android.util.LogPrinter;
import android.view.DragEvent;
import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.fenlerel.android.wrappers.SpannableWrapper;
import com.fenlerel.clipboard.ClipboardUnit;
import com.fenlerel.clipboard.ClipboardUnitFactory;
import com.fenlerel.clipboard.ShapeClipboardBridge;
import com.fenlerel.edittext.FormatSpan;
import com.fenlerel.edittext.Layout;
import com.fenlerel.edittext.ParagraphSpan;
import com.fenlerel.edittext.PlaceholderSpan;
import com.fenlerel.edittext.RunSpan;
import com.fenlerel.edittext.SpanUtils;
import com.fenlerel.edittext.TextSelection;
import com.fenlerel.edittext.TextUtils;
import com.fenlerel.edittext.TextView;
import com.fenlerel.edittext.WordIterator;
import com.fenlerel.edittext.conversion.HtmlConverter;
import com.fenlerel.edittext.conversion.TextRunConverter;
import com.fenlerel.edittext.spellcheck.SpellCheckController;
import com.fenlerel.threads.BackgroundThread;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.clipboard.ClipboardUtils;
import com.dalnevia.office.clipboard.SharedClipboard;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.powerpoint.commands.CreateNotesCommand;
import com.dalnevia.office.powerpoint.commands.InsertSuggestionsCommand;
import com.dalnevia.office.powerpoint.commands.ShapeChangeCommand;
import com.dalnevia.office.powerpoint.commands.UpdateNotesTextCommand;
import com.dalnevia.office.powerpoint.commands.UpdateSpannableTextCommand;
import com.dalnevia.office.powerpoint.fontsize.FontSizeSelector;
import com.dalnevia.office.powerpoint.table.TablePasteHandler;
import com.dalnevia.office.powerpoint.transfer.ClipboardWriter;
import com.dalnevia.office.powerpoint.transfer.DragSelection;
import com.dalnevia.office.powerpoint.transfer.DropHandler;
import com.dalnevia.office.powerpoint.ui.ContextMenuEditText;
import com.dalnevia.office.spellcheck.PowerPointSpellChecker;
import com.dalnevia.office.util.TextActionUtils;
import com.dalnevia.office.word.documentModel.properties.LanguageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.Notes;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TableCell;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.RichTextRun;

/**
 * Handles the keyboard input and the text formatting of the text view of the shape that is being edited.
 */
public final class TextFormatter extends TextEditorBase implements TextWatcher, TextView.SelectionChangedListener, SpellCheckController.SpellCheckListener, FormatCommands.Listener, ContextMenuEditText.ContextMenuEditTextListener {
    /**
     * Priority 2 is Log.VERBOSE. This printer is used only to dump the spans when a lookup finds
     * nothing.
     */
    private static LogPrinter logger = new LogPrinter(2, "TextFormatter");

    /**
     * The TextShape that's being edited.
     */
    public TextShape shape;

    /**
     * The active text view
     */
    public ContextMenuEditText editText;

    /**
     * True if the text view holds edits that are not written back to the shape yet.
     */
    public boolean hasPendingEdits;

    private PowerPointViewer viewer;
    private org.apache.poi.hslf.usermodel.SlideShow document;

    /**
     * Range the format commands apply to. When expanded is set, formatting goes to a pending span
     * at anchor instead of into the text.
     */
    private static final class SelectionRange {

        /**
         * Start of the selection range
         */
        int start;

        /**
         * End of the selection range
         */
        int end;

        /**
         * TRUE if the range is anchored.
         */
        boolean expanded;

        /**
         * Anchor position
         */
        int anchor;
    }

    /**
     * RunSpan holding the formatting chosen at a collapsed cursor. It is attached to the text when text
     * is typed at the pending position.
     */
    RunSpan pendingRunSpan;

    /**
     * True if the display is RTL and false if LTR
     */
    final boolean rtl;

    /**
     * When set, the next commit updates the notes text through this command.
     */
    public CreateNotesCommand pendingNotesCommand;

    private WordIterator wordIterator;

    /**
     * Instantiates a new TextFormatter.
     * @param document
     * @param viewer the {@link PowerPointViewer}
     */
    public TextFormatter(org.apache.poi.hslf.usermodel.SlideShow document, PowerPointViewer viewer) {
        this.viewer = viewer;
        this.document = document;
        // 1 is the right-to-left layout direction of the Android configuration.
        rtl = VersionCompatibilityUtils.getInstance().getLayoutDirection(
                viewer.getContext().getResources().getConfiguration()) == 1;
    }


    public final void detach() {
        // Nothing to detach
        if (editText == null) {
            return;
        }
        // clear all pending spans
        clearPendingSpans();
        try {
            // If unbinding throws, the error is only logged and editText keeps its reference.
            unbindView();
            editText = null;
        } catch (Throwable th) {
            Log.w("TextFormatter", "Text Formatter error: ", th);
        }
    }

    /**
     * Detaches all listeners from the current view.
     */
    public final void unbindView() {
        editText.setSelectionChangedListener(null);
        editText.removeTextChangedListener(this);
        editText.setTouchSelectionListener(null);
        editText.setCutCopyPasteListener(null);
        if (viewer != null) {
            viewer.spellChecker.listener = null;
        }
    }

    /**
     * Called after setting or changing the text view. Attaches the text formatter so it can receive updates
     * from the keyboard.
     */
    public final void bindView() {
        editText.setSelectionChangedListener(this);
        // Removing before adding keeps a single registration when bindView runs again for the same
        // view.
        editText.removeTextChangedListener(this);
        editText.addTextChangedListener(this);
        editText.setCutCopyPasteListener(this);

        attachSpellChecker();
        if (viewer != null) {
            SlideViewV2 slideView = viewer.getSlideView();
            editText.setTouchSelectionListener(slideView);
        }
    }

    /**
     * Attaches the spell checker to the text view.
     */
    public final void attachSpellChecker() {
        if (viewer != null) {
            SpellCheckController controller = viewer.spellChecker;
            controller.listener = this;
            editText.setSpellCheckController(controller);
        }
    }

    /**
     * Removes the pending (temporary) spans from the editText editable text.
     */
    public final void clearPendingSpans() {
        // Acts only when something is pending. All three pieces of pending state are reset
        // together, and spans left without text are removed.
        if (pendingPosition != -1 || bulletSpan != null || pendingRunSpan != null) {
            pendingPosition = -1;
            bulletSpan = null;
            pendingRunSpan = null;
            SpanUtils.removeEmptySpans(editText.getText());
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void restoreViewer() {
        // if the edit text is null return without action
        if (editText == null) {
            return;
        }
        if (viewer == null) {
            return;
        }
        // clear the pending spans
        clearPendingSpans();
        final PowerPointViewer powerPointViewer = viewer;
        // The selection is cleared on a later pass of the viewer's queue, not during this call.
        powerPointViewer.post(new Runnable() {

            @Override
            public void run() {
                powerPointViewer.getSlideView().clearSelection();
            }
        });
    }

    /**
     * Sets the text on the current TextShape.
     *
     * @param cs
     * @param showSelection
     */
    public final void setText(CharSequence cs, boolean showSelection) {
        setTextWithSelection(cs, -1, -1, true, showSelection);
    }

    /**
     * Sets the text on the current TextShape and updates the selection range.
     *
     * @param cs             - the text to set
     * @param selectionStart - selection start
     * @param selectionEnd   - selection end
     * @param updateHint     - true if the placeholder hint should be updated
     * @param showSelection  - true if the selection of a selectable text view should be shown
     */
    public final void setTextWithSelection(CharSequence cs, int selectionStart, int selectionEnd, boolean updateHint, boolean showSelection) {
        // Listeners are detached while the text is replaced. The new content therefore does not
        // mark the shape dirty, drop placeholders or get tagged with the keyboard language.
        // bindView restores the listeners.
        unbindView();
        editText.setText(cs, TextView.BufferType.SPANNABLE);
        if (editText.hasFocus()) {
            if (selectionStart != -1 && selectionEnd != -1) {
                int len = editText.getText().length();
                // An end past the new text collapses the cursor to the end instead of selecting;
                // the start is not checked.
                if (selectionEnd > len) {
                    editText.setSelection(len);
                } else {
                    editText.selectRange(selectionStart, selectionEnd);
                }
            } else if (editText instanceof ContextMenuEditTextSelectable) {
                if (showSelection) {
                    ((ContextMenuEditTextSelectable) editText).selectionController.show();
                }
            }
        }
        if (updateHint) {
            editText.setHint(null);
            // The hint is set only for empty text, when the shape check passes and the hint is not
            // hidden; otherwise it stays null.
            if(cs!=null && cs.length() == 0 && shape.Y() && !editText.isHintHidden()){
                int runType = shape.aq()._runType;
                int placeholderType = shape._placeholderType;

                PowerPointContext context = PowerPointContext.get();
                CharSequence hint = context.getHintText(runType, placeholderType);

                SpannableStringBuilder builder = new SpannableStringBuilder(cs);
                // clear() leaves the builder empty, so the hint carries only its own spans and
                // none from cs.
                builder.clear(); //dont copy the old spans over
                builder.append(hint);
                editText.setHint(builder);

            }
        }
        bindView();
        viewer.onEditTextChanged();
    }

    /**
     * @return true if the current shape has pending changes
     */
    public final boolean hasPendingEdits() {
        // A set flag counts only while a view is attached.
        return editText != null && hasPendingEdits;
    }

    /**
     * Applies a format command to the current selection.
     *
     * @param cmd   - command ID
     * @param value - value of the command
     */
    public final void applyFormatCommand(int cmd, Object value) {
        if (editText == null) { // text has been detached
            return;
        }
        // Committing first keeps the text typed so far and this format change as separate
        // commands.
        commitPendingChanges();
        // Mark the shape as dirty
        hasPendingEdits = true;
        editText.finishComposingText();
        switch (cmd) {
            case 1:
                applyBullet((Character) value, null);
                break;
            case 2:
                applyBullet(null, null);
                break;
            case 3:
                setListStyle(true);
                break;
            case 4:
                setListStyle(false);
                break;
            case 5:
                // Each toggle reads the state at the cursor, or at the first selected character
                // for a range, and applies the inverse to every run. A selection that starts bold
                // thus becomes entirely non-bold, even where later runs were not bold.
                boolean strike = !isStrikethrough();
                for (RunSpan format : getFormatSpans()) {
                    format.setStrikethrough(strike);
                }
                break;
            case 6:
                boolean newShadow = !isShadowed();
                for (RunSpan format : getFormatSpans()) {
                    format.setShadow(newShadow);
                }
                break;
            case 7:
                boolean newBold = !isBold();
                for (RunSpan format : getFormatSpans()) {
                    format.setBold(newBold);
                }
                break;
            case 8:
                boolean newSuperscript = !isSuperscriptAtCursor();
                for (RunSpan format : getFormatSpans()) {
                    format.setSuperscript(newSuperscript);
                }
                break;
            case 10:
                setAlignment(Layout.Alignment.ALIGN_LEFT);
                break;
            case 11:
                setAlignment(Layout.Alignment.ALIGN_CENTER);
                break;
            case 12:
                setAlignment(Layout.Alignment.ALIGN_RIGHT);
                break;
            case 14:
                applyBullet(null, (Integer) value);
                break;
            case 16:
                boolean newItalic = !isItalic();
                for (RunSpan format : getFormatSpans()) {
                    format.setItalic(newItalic);
                }
                break;
            case 17:
                editText.finishComposingText();
                for (RunSpan format : getFormatSpans()) {
                    format.setFontName((String) value);
                }
                // Font name and size change the text metrics, so the view is laid out and drawn
                // again.
                refreshTextView();
                break;
            case 18:
                editText.finishComposingText();
                for (RunSpan format : getFormatSpans()) {
                    format.setFontSize(((Integer) value).intValue());
                }
                refreshTextView();
                break;
            case 19:
                editText.finishComposingText();
                for (RunSpan format : getFormatSpans()) {
                    format.setIndent(((Integer) value).intValue());
                }
                break;
            case 20:
                Integer level = (Integer) value;
                for (ParagraphSpan span : getBulletSpans()) {
                    span.setIndentLevel(level.intValue());
                }
                refreshTextView();
                break;
            case 21:
                boolean underlined = isUnderlined();
                for (RunSpan format : getFormatSpans()) {
                    format.setUnderlined(!underlined);
                }
                break;
            case 22:
                boolean subscript = isSubscript();
                for (RunSpan format : getFormatSpans()) {
                    format.setSubscript(!subscript);
                }
                break;
            case 23:
                for (RunSpan format : getFormatSpans()) {
                    format.setLanguage((String) value);
                }
                break;
            default:
                Log.w("TextFormatter", "Unknown text format command " + cmd);
                break;
        }
        // Runs after every command, including unknown ones that only log.
        editText.spanHelper.refresh();
        editText.refreshFormatting();

        if (viewer != null) {
            viewer.onTextFormatChanged();
        }
    }

    public final void setBulletChar(char bulletChar) {
        applyFormatCommand(1, Character.valueOf(bulletChar));
    }

    public final void setBulletNumber(int startNo) {
        applyFormatCommand(14, Integer.valueOf(startNo));
    }

    /** {@inheritDoc} */
    @Override
    public final void toggleBullets() {
        if (isBulletChar()) {
            applyFormatCommand(2, null);
        } else {
            setBulletChar('\u2022');
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void toggleNumbering() {
        if (isBulletNumber()) {
            applyFormatCommand(2, null);
        } else {
            setBulletNumber(1);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void searchSelectedText() {
        TextActionUtils.search(viewer, getSelectedText());
    }

    /** {@inheritDoc} */
    @Override
    public final void shareSelectedText() {
        TextActionUtils.share(viewer, getSelectedText());
    }

    private String getSelectedText() {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // Start can be past end for a backward selection, hence min and max.
        return editText.getText().toString().substring(Math.min(start, end), Math.max(start, end));
    }

    public final void setFontSize(int size) {
        applyFormatCommand(18, Integer.valueOf(size));
    }

    public final void setIndent(int indent) {
        applyFormatCommand(19, Integer.valueOf(indent));
    }

    /** {@inheritDoc} */
    @Override
    public final void toggleUnderline() {
        applyFormatCommand(21, null);
    }

    /** {@inheritDoc} */
    @Override
    public final void toggleSubscript() {
        applyFormatCommand(22, null);
    }

    /** {@inheritDoc} */
    @Override
    public final void increaseFontSize() {
        if (viewer != null && viewer.fontSizeSelector != null) {
            FontSizeSelector selector = viewer.fontSizeSelector;
            // Moves one step along the selector's size list from the current unscaled size;
            // decreaseFontSize moves one step back.
            selector.select(FontSizeSelector.indexOf((int) selector.source.getFontSize(false)) + 1);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void decreaseFontSize() {
        if (viewer != null && viewer.fontSizeSelector != null) {
            FontSizeSelector selector = viewer.fontSizeSelector;
            selector.select(FontSizeSelector.indexOf((int) selector.source.getFontSize(false)) - 1);
        }
    }

    /**
     * Sets the alignment of the selected text
     *
     * @param alignment - {@link Layout.Alignment}
     */
    private void setAlignment(Layout.Alignment alignment) {
        for (ParagraphSpan span : getBulletSpans()) {
            span.setAlignment(alignment, rtl);
        }
    }

    /**
     * Applies the specified bullet character or bullet number.
     * The null parameter means it shouldn't use either bullet-type.
     * No bullets applied in the spans requires both parameters to be null.
     *
     * @param c        bullet char (can be null if not used)
     * @param startNum bullet start number (can be null if not used)
     */
    private void applyBullet(Character c, Integer startNum) {
        // A char and a number together are rejected. Both null turns bullets off and clears the
        // auto-number setting.
        if (c != null && startNum != null) {
            throw new IllegalArgumentException("Bullets can`t be both char and number");
        }

        for (ParagraphSpan span : getBulletSpans()) {
            span.setBulletNumbered(startNum != null);
            span.setBulletVisible(c != null || startNum != null);
            if (c != null) {
                span.setBulletChar(c.charValue(), document);
                span.setBulletAutoNumber(Boolean.valueOf(false));
            } else if (startNum != null) {
                span.setBulletStartNumber(startNum.intValue());
                span.setBulletAutoNumber(Boolean.valueOf(true));
            } else {
                span.setBulletAutoNumber(null);
            }
        }
        SpanUtils.normalizeParagraphSpans(editText.getText());
    }

    /**
     * Applies or removes the list style for the selected paragraphs and their runs.
     *
     * @param apply - apply or not to apply the List
     */
    private void setListStyle(boolean apply) {
        Editable text = editText.getText();
        for (ParagraphSpan span : getBulletSpans()) {
            span.setListStyle(apply);
            // update the runs of the paragraph
            RunSpan[] spans = SpanUtils.getSpans(text, RunSpan.class, text.getSpanStart(span), text
                    .getSpanEnd(span));
            for (RunSpan format : spans) {
                format.setListStyle(apply);
            }
            // The pending run gets the same list style, so text typed at the cursor matches its
            // paragraph.
            if (pendingRunSpan != null) {
                pendingRunSpan.setListStyle(apply);
            }
        }
        SpanUtils.normalizeParagraphSpans(text);
    }

    /**
     * Writes the in-memory edits of the text shape back to the document model.
     */
    public final void commitPendingChanges() {
        try {
            // check if we have pending edits
            if (hasPendingEdits()) {
                // The notes command serves one commit only and is then cleared; later commits use
                // a plain text update.
                UpdateSpannableTextCommand cmd = null;
                if (pendingNotesCommand == null) {
                    cmd = new UpdateSpannableTextCommand();
                    cmd.init(shape, editText.getText(), true);
                } else {
                    cmd = new UpdateNotesTextCommand();
                    ((UpdateNotesTextCommand) cmd).init(shape, editText.getText(), pendingNotesCommand);
                    pendingNotesCommand = null;
                }
                document.a(cmd);
                hasPendingEdits = false;
            }
        } catch (IOException e) {
            // On an IOException hasPendingEdits stays true, so the next commit tries again.
            ErrorReporter.report(viewer.activity, e, null);
        }
    }

    /**
     * Determines if the text is bold.
     */
    public final boolean isBold() {
        if (editText == null) {
            return false;
        }
        RunSpan span = getFormatSpanAtCursor();
        return span != null ? span.isBold() : false;
    }

    /**
     * Determines if the text is italic.
     */
    public final boolean isItalic() {
        if (editText == null) {
            return false;
        }
        RunSpan span = getFormatSpanAtCursor();
        return span != null ? span.isItalic() : false;
    }

    /**
     * Determines if the current list is a list with bullet chars. It is not a list if it's a list with bullet numbers.
     */
    public final boolean isBulletChar() {
        if (editText == null) {
            return false;
        }
        ParagraphSpan span = getBulletSpanAtCursor();
        return span != null && span.hasBullet() && !span.isBulletNumbered();
    }

    /**
     * Determines if the current list is a list with bullet numbers.
     */
    public final boolean isBulletNumber() {
        if (editText == null) {
            return false;
        }
        ParagraphSpan span = getBulletSpanAtCursor();
        return span != null && span.hasBullet() && span.isBulletNumbered();
    }

    /**
     * Determines if the text is strike through.
     */
    public final boolean isStrikethrough() {
        if (editText == null) {
            return false;
        }
        RunSpan format = getFormatSpanAtCursor();
        return format != null ? format.isStrikethrough() : false;
    }

    /**
     * Determines if the text is shadowed.
     */
    public final boolean isShadowed() {
        if (editText == null) {
            return false;
        }
        RunSpan span = getFormatSpanAtCursor();
        return span != null ? span.isShadowed() : false;
    }

    /**
     * Determines if the text is underlined.
     */
    public final boolean isUnderlined() {
        if (editText == null) {
            return false;
        }
        RunSpan span = getFormatSpanAtCursor();
        return span != null ? span.isUnderlined() : false;
    }

    /**
     * Determines if the text is subscript.
     */
    public final boolean isSubscript() {
        if (editText == null) {
            return false;
        }
        RunSpan span = getFormatSpanAtCursor();
        return span != null ? span.isSubscript() : false;
    }

    /**
     * Determine if a selection exists. The editText and its shape should not be null and selection must
     * have valid start and end values.
     */
    final boolean hasValidSelection() {
        return shape != null && editText != null && editText.getSelectionStart() != -1 && editText.getSelectionEnd() != -1;
    }

    /**
     * @param bulletActive - determine if are looking for bullet span type
     * @return true if bullet/number is current format
     */
    final boolean queryBulletFormat(boolean bulletActive) {
        // Without a shape, a view or a selection, no bullet state is reported.
        if (!hasValidSelection()) {
            return false;
        }
        // Other run types never report bullets or numbering.
        final int type = shape.aq()._runType;
        if (type != 1 && type != 7 && type != 8 && type != 5 && type != 4) {
            // bullets are only available for these run types
            return false;
        }
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start == end) {
            ParagraphSpan span = getBulletSpanAtCursor();
            return span != null && span.isBulletOfType(bulletActive);
        } else {
            // For a range every paragraph span must match; a range with no paragraph span reports
            // true.
            ParagraphSpan[] spans = editText.getText().getSpans(Math.min(start, end), Math.max(start, end), ParagraphSpan.class);
            for (ParagraphSpan span : spans) {
                if (!span.isBulletOfType(bulletActive)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isBulletActive() {
        return queryBulletFormat(true);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isNumberActive() {
        return queryBulletFormat(false);
    }

    /**
     * Paragraph span pending at the end of the text, attached when text is typed there.
     */
    private ParagraphSpan bulletSpan;

    private int pendingPosition = -1;

    /** {@inheritDoc} */
    @Override
    public final void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        super.beforeTextChanged(arg0, arg1, arg2, arg3);
        // The pending spans are attached before the edit lands, at the position recorded when the
        // format was picked, so the typed characters take that formatting. The pending state is
        // then cleared, and later typing follows the text's own runs.
        if (pendingPosition != -1) {
            if (pendingRunSpan != null) {
                SpanUtils.attachSpan(editText.getText(), pendingRunSpan, pendingPosition);
                pendingRunSpan = null;
            }
            if (bulletSpan != null) {
                SpanUtils.attachSpan(editText.getText(), bulletSpan, pendingPosition);
                bulletSpan = null;
            }
            pendingPosition = -1;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onTextChanged(CharSequence arg0, int start, int before, int count) {
        hasPendingEdits = true;
        // Placeholder spans are dropped as soon as the text has at least one character; on empty
        // text they stay.
        if (editText.getTextLength() > 0) {
            SpanUtils.removeSpans(editText.getText(), PlaceholderSpan.class);
        }
        SpanUtils.normalizeRunSpans(editText.getText());

        SpanUtils.removeEmptySpans(editText.getText());

        SpanUtils.mergeRunSpans(editText.getText());
        SpanUtils.normalizeParagraphSpans(editText.getText());

        // A paste or drop sets one of these flags, so the inserted text keeps its own languages
        // instead of being tagged with the keyboard language. Both flags are consumed by this
        // single change, while the span clean-up above still runs.
        if (pasteInProgress || skipLanguageUpdate) {
            pasteInProgress = false;
            skipLanguageUpdate = false;
            return;
        }
        int end = start + count;
        // handle insert operations
        if (start != end) {
            final String locale = editText.getKeyboardLocale();
            int keyboardLangId = getKeyboardLanguageId(locale);
            // 0 means the keyboard locale has no known language id, so no tagging happens. Only
            // the last run of the inserted range is compared. If it already has the keyboard
            // language nothing is touched; otherwise every run in [start, end) gets it. For
            // example, typing 3 characters at 10 splits at 10 and 13 and tags only that part.
            if (keyboardLangId != 0) {
                RunSpan[] formats = editText.getText().getSpans(start, end, RunSpan.class);
                // Just adopt to the last keyboard locale
                if (formats.length > 0 && getKeyboardLanguageId(formats[formats.length - 1].getLanguage()) != keyboardLangId) {
                    // split the runs at the edges of the changed interval
                    SpanUtils.splitSpans(editText.getText(), RunSpan.class, new int[] { start, end });
                    formats = editText.getText().getSpans(start, end, RunSpan.class);
                    // Add a language marker on the changed interval [start, end)
                    for (RunSpan format : formats) {
                        format.setLanguage(LanguageUtils.getLanguageTag(locale));
                    }
                }
            }
        }
        pasteInProgress = false;
        skipLanguageUpdate = false;
    }

    /** {@inheritDoc} */
    @Override
    public final void afterTextChanged(Editable aText) {
        if (editText == null) {
            return;
        }
        if (viewer != null) {
            viewer.onEditTextChanged();
        }
        // Removing the callback first restarts the 2000 ms delay on each change. A burst of typing
        // therefore triggers one spell check, 2 s after the last change.
        AppContext.handler.removeCallbacks(delayedRefresh);
        AppContext.handler.postDelayed(delayedRefresh, 2000L);

        // Marks the check as owed so flushPendingRefresh can run it early.
        textChangePending = true;
        editText.setSpellCheckPending(true);
    }

    /**
     * @return the language id for the locale, or 0 if there is none
     */
    private static int getKeyboardLanguageId(String locale) {
        // 0 for a null locale or one without a language id.
        if (locale != null) {
            Integer id = LanguageUtils.getLanguageId(locale);
            if (id != null) {
                return id;
            }
        }
        return 0;
    }

    /**
     * Delayed spell check of the edited text.
     */
    private Runnable delayedRefresh = new Runnable() {

        @Override
        public void run() {
            // The flag is cleared before checking so flushPendingRefresh does not run the same
            // check again.
            textChangePending = false;
            if (editText == null) {
                return;
            }
            viewer.getSpellCheckScheduler().check(editText.getEditableText(), shape);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public final void commitEdits() {
        commitPendingChanges();
    }

    /**
     * @param scaled - selects which of the two font sizes of the run is returned
     * @return font size of the run at the cursor or -1 if there is none
     */
    public final float getFontSize(boolean scaled) {
        if (editText == null) {
            return -1.0F;
        }
        // Returns the unscaled size when scaled is false; -1 means there is no view or no run at
        // the cursor.
        RunSpan span = getFormatSpanAtCursor();
        if (span != null) {
            if (scaled) {
                return span.getScaledFontSize();
            }
            return span.getFontSize();
        }
        return -1.0F;
    }

    /**
     * @return true if editText is displayed and the selection is not collapsed
     */
    final boolean hasSelection() {
        return editText != null && editText.getSelectionStart() != editText.getSelectionEnd();
    }

    /**
     * @return true if current selection can be cut
     */
    @Override
    public final boolean canCut() {
        // Cutting also needs a viewer that is not read-only; copying needs only a non-empty
        // selection.
        return hasSelection() && (viewer != null && !viewer.isReadOnly());
    }

    /**
     * @param cut
     * @return true if current selection can be cut/copied
     */
    @Override
    public final boolean canCutOrCopy(boolean cut) {
        if (cut) {
            return canCut();
        } else {
            return hasSelection();
        }
    }

    @Override
    public final boolean canPaste() {
        // A new factory is made for each call and closed in finally. An IOException reports that
        // there is nothing to paste.
        ClipboardUnitFactory factory = new ClipboardUnitFactory(
                viewer.getActivity(), document);
        try {
            factory.open();
            return factory.clipboard.hasText();
        } catch (IOException io) {
            return false;
        } finally {
            factory.close();
        }
    }

    /**
     * Show a dialog related to the <b>id</b>
     *
     * @param id - the dialog ID
     */
    @Override
    public final void showTextDialog(Object id) {
        viewer.showDialog(id, this, true);
    }

    /**
     * Creates a ClipData instance for the selected text.
     */
    @Override
    public final ClipData createClipData() {
        // retrieve the spannable from the shape
        Spannable spannable = SpanUtils.copyRange((Spannable) editText.getEditableText(), editText.getSelectionStart(),
                editText.getSelectionEnd());
        // update spannable
        clearSpanStyles(spannable);
        // build data for the custom clipboard
        ClipboardWriter writter = new ClipboardWriter(document);
        // The spans were stripped before the clipboard writer, the shared bridge and the HTML read
        // them, so all three carry the same content.
        writter.write(new ClipboardUnit<TextRun>(createRunsFromSpannable(spannable), 1));
        // build data for the system clipboard
        ShapeClipboardBridge.writeSpannable(SharedClipboard.getInstance(), spannable);
        return ClipboardUtils.createClipData(HtmlConverter.toHtml(spannable), "\ue00f", true,
                "application/ms_office_presentation", false);

    }

    /**
     * @param de
     */
    @Override
    public final void onDragStarted(DragEvent de) {
        viewer.onTextDragStarted(de, -1);
    }

    /**
     * Moves the dragged text when it comes from the same text view.
     */
    @Override
    public final void onDrop(DragEvent de) {
        commitPendingChanges();
        // mark a valid drop operation
        pasteInProgress = true;
        Object localState = de.getLocalState();
        // Only a drag from this same view carries a DragSelection. With any other local state
        // nothing is moved here.
        final DragSelection selection = localState instanceof DragSelection ? (DragSelection) localState : null;
        // Moving in the same text box -> remove the source text and paste it at the selection
        Spannable toPaste = selection != null ? SpanUtils.cutRange(editText.getEditableText(), selection.start, selection.end) : null;
        if (toPaste != null) {
            SpanUtils.replaceRange(toPaste, editText.getText(), editText.getSelectionStart(), editText.getSelectionEnd());
        }
    }

    /**
     * @param de
     */
    @Override
    public final void onDragMoved(DragEvent de) {
        viewer.getSlideView().handleTextDrag(de, false);
    }

    /**
     * Whenever a drag event is over.
     */
    @Override
    public final void onDragEnded(DragEvent dr) {
        viewer.getSlideView().handleTextDrag(dr, true);
    }

    @Override
    public final void copyToClipboard(boolean cut) {
        // start here a new action
        commitPendingChanges();
        // do the copy
        Spannable spannable;
        if (cut) {
            spannable = SpanUtils.cutRange(editText.getText(), editText.getSelectionStart(), editText.getSelectionEnd());
        } else {
            spannable = SpanUtils.copyRange((Spannable) editText.getText(), editText.getSelectionStart(), editText.getSelectionEnd());
        }
        copySpannableToClipboard(editText.getContext(), document, spannable);
    }

    private static void clearSpanStyles(Spannable spannable) {
        // only when the spannable has a single paragraph
        int count = spannable.length();
        // Text props are dropped only for a single-paragraph range; with none or several paragraph
        // spans nothing changes. The spannable is changed in place.
        ParagraphSpan[] parSpan = spannable.getSpans(0, count, ParagraphSpan.class);
        if (parSpan.length == 1) {
            parSpan[0].getStyle().setTextProps((TextProps) null);
            RunSpan[] runSpans = spannable.getSpans(0, spannable.length(), RunSpan.class);
            for (RunSpan span : runSpans) {
                span.getStyle().setTextProps((TextProps) null);
            }
        }
    }

    /**
     * Put the spannable in the custom clipboard, as HTML text and as text runs.
     *
     * @param context
     * @param spannable
     */
    static void copySpannableToClipboard(Context context,
                                         org.apache.poi.hslf.usermodel.SlideShow document, Spannable spannable) {
        // update spannable
        clearSpanStyles(spannable);

        ClipboardUnitFactory factory = new ClipboardUnitFactory(context, document);
        try {
            factory.open();
            // The old content is cleared first, so the clipboard holds the HTML, the text run unit
            // and the bridge copy of this spannable only. An IOException stops writing without a
            // report.
            factory.clear();
            String htmlText = HtmlConverter.toHtml(spannable);
            factory.writeText(htmlText);
            ClipboardUnit clipboardUnit = new ClipboardUnit<TextRun>(createRunsFromSpannable(spannable), 1);
            factory.writeUnit(clipboardUnit);
            ShapeClipboardBridge.writeSpannable(SharedClipboard.getInstance(), spannable);
        } catch (IOException io) {
            return;
        } finally {
            factory.close();
        }
    }

    /**
     * @param clipboardUnit - {@link ClipboardUnit} from the clipboard
     */
    @Override
    public final void pasteClipboardUnit(ClipboardUnit clipboardUnit, int type) {
        int clipboardType = clipboardUnit._type;
        // Type 3 pastes a slide, 2 pastes shapes and 1 pastes text; other types do nothing.
        if (clipboardType == 3) {
            viewer.getSlideView().clearSelection();
            SlidePasteHandler.paste(viewer,
                    (Slide) clipboardUnit._data.get(0), type);
        } else if (clipboardType == 2) {
            // The shape or textShape from which the paste action has been
            // requested.
            TextShape textShape = shape;
            // clean text shape and textShape selection
            viewer.getSlideView().clearSelection();
            List data = clipboardUnit._data;
            // A table pasted while a table cell is edited goes to the table handler with that cell
            // as target. Everything else of type 2 is pasted as shapes.
            boolean table = textShape instanceof TableCell && data.get(0) instanceof PPTXTable;
            if (!table) {
                ShapePasteHandler.paste(viewer, data);
            } else {
                List<Shape> list = new ArrayList<Shape>(1);
                list.add(textShape);
                TablePasteHandler.paste(viewer, list, data);
            }
        } else if (clipboardType == 1) {
            TextRun paste = (TextRun) clipboardUnit._data.get(0);
            commitPendingChanges();
            // mark a valid paste operation
            pasteInProgress = true;
            if (paste != null) {
                final Spannable spannable = TextRun.a(paste, shape,
                        viewer.isRightToLeft(), viewer.getSlideView().getSlideIdx(), PowerPointContext.get());
                viewer.post(new Runnable() {

                    @Override
                    public void run() {
                        SpanUtils.replaceRange(spannable, editText.getText(), editText.getSelectionStart(),
                                editText.getSelectionEnd());
                    }
                });
            } else {
                viewer.post(new Runnable() {

                    @Override
                    public void run() {
                        pasteInProgress = false;
                    }
                });
            }
        }
    }

    /**
     * @param data
     * @param dragStartedBy
     */
    @Override
    public final void onDropData(ClipData data, Object dragStartedBy) {
        DropHandler.handleDrop(data, editText, dragStartedBy,
                editText.getDragShadow());
    }

    /**
     * Inserts the selected suggestion in the shape's text.
     */
    @Override
    public final void insertSuggestion(String suggestion, int from, int to) {
        insertSuggestionAt(suggestion, null, null, from, to);
    }

    /**
     * Replaces all occurrences of the word with a suggestion.
     */
    @Override
    public final void replaceWithSuggestion(String word, String drawable, String additional) {
        insertSuggestionAt(drawable, word, additional, -1, -1);
    }

    /** {@inheritDoc} */
    @Override
    public final void onFocusLost() {
        commitPendingChanges();
    }

    /** {@inheritDoc} */
    @Override
    public final void onSelectionPaused() {
        commitPendingChanges();
    }

    /**
     * Spell checks the current slide again.
     */
    @Override
    public final void refreshSpellCheck() {
        int slideNo = viewer.getCurrentSlideIndex();
        viewer.getSpellCheckScheduler().checkSlide(slideNo);
    }

    /**
     * Replaces the word at the specified location.
     *
     * @param suggestion - the suggestion.
     * @param drawable   - the word to replace
     * @param locale     - the locale of the word
     */
    private void insertSuggestionAt(final String suggestion, final String drawable, final String locale, final int from, final int to) {
        commitPendingChanges();
        applySuggestion(shape, suggestion, drawable, locale, from, to, viewer, null);
        // applySuggestion writes the change through its own command, so the view's state is not
        // committed again as a separate edit.
        hasPendingEdits = false;
    }

    /**
     * Applies the selected suggestion at the specified location, or to all occurrences of the word
     * when from is -1.
     *
     * @param suggestion - selected suggestion
     * @param drawable   - the word to replace
     * @param locale     - the locale of the word
     * @param from       - start of the text range
     * @param to         - end of the text range
     */
    static void applySuggestion(final TextShape shape, final String suggestion, final String drawable, final String locale, final int from, final int to, final PowerPointViewer viewer,
                                final Runnable onDone) {

        final InsertSuggestionsCommand suggestionsCommand = new InsertSuggestionsCommand();
        final boolean isRtl = viewer.isRightToLeft();

        // A from other than -1 replaces one range in this shape on the calling thread. -1 replaces
        // the word across the document on a background thread.
        if (from != -1) {
            int slideNo = viewer.getSlideView().getSlideIdx();
            // 2 for a shape on a Notes page, otherwise 0.
            int type = shape.getSheet() instanceof Notes ? 2 : 0;
            SpannableWrapper run = TextRunFactory.create(
                    shape, suggestionsCommand._context, slideNo, type);

            SuggestionReplacer.replace(shape, suggestion, from, to, run, isRtl, slideNo, suggestionsCommand._context);

            UpdateSpannableTextCommand cmd = new UpdateSpannableTextCommand();
            cmd.init(shape, run, false);
            suggestionsCommand._commands.add(cmd);
            // A single replacement records exactly one sub-command.
            suggestionsCommand._numberOfCommands = 1;
            // apply the new text
            shape.getSheet().g().a(shape, -1, -1, true, false, false);
            pushUndoCommand(suggestionsCommand, viewer.document);
        } else {
            // replace the word in the entire document
            viewer.spellChecker.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    suggestionsCommand._stopReplacing = true;
                }
            });
            new BackgroundThread(new Runnable() {

                @Override
                public void run() {
                    // This runs off the UI thread. Dismissing the progress, showing the message
                    // and touching the view are posted back to the viewer.
                    final int replaced = suggestionsCommand.replaceText(shape, drawable, locale, suggestion, viewer.document, isRtl);
                    pushUndoCommand(suggestionsCommand, viewer.document);
                    // notify user
                    viewer.post(new Runnable() {

                        @Override
                        public void run() {
                            viewer.spellChecker.dismissProgress();
                            PowerPointSpellChecker spellChecker = viewer.spellChecker;
                            Activity activity = spellChecker.getActivity();
                            if (activity != null) {
                                Toast.makeText(activity,
                                        AppContext.get().getResources().getQuantityString(
                                                com.dalnevia.office.officeCommon.R.plurals.word_replace_all_total_message,
                                                replaced, Integer.valueOf(replaced)), Toast.LENGTH_LONG).show();
                            }
                            if (onDone != null) {
                                onDone.run();
                            }
                            // update the current shape selection
                            TextFormatter formatter = viewer.getSlideView()
                                    .getTextFormatter();
                            if (formatter != null && formatter.editText != null) {
                                TextView editText = formatter.editText;
                                int[] selection = editText.spanHelper.getSelection();
                                if (selection != null) {
                                    // After the text changed underneath it, the cursor is
                                    // collapsed to the second entry of the stored selection.
                                    TextSelection.setSelection((Spannable) editText.getText(), selection[1]);
                                }
                            }
                        }

                    });
                }
            }).start();

        }
        // This runs right away, before a replace-all on the background thread has finished.
        viewer.spellChecker.refresh();
    }

    /**
     * Sets the language of the selected text.
     */
    @Override
    public final void setSelectionLanguage(String language) {
        // The delayed check is switched off. Once the language is applied, the text is checked at
        // once instead.
        editText.setSpellCheckPending(false);
        applyFormatCommand(23, language);
        viewer.getSpellCheckScheduler().check(editText.getEditableText(), shape);
    }

    /**
     * Shows the next suggestion for the selected text token.
     */
    @Override
    public final void nextSpellSuggestion() {
        viewer.showSpellSuggestion(true, this);
    }

    /**
     * Shows the previous suggestion for the selected text token.
     */
    @Override
    public final void previousSpellSuggestion() {
        viewer.showSpellSuggestion(false, this);
    }

    /**
     * Ignore the selected spell error.
     */
    @Override
    public final void ignoreSpellError() {
        viewer.ignoreSpellError(true, this);
    }

    /**
     * Returns the bullet spans between the specified selection indices.
     *
     * @return All spans within the current selection
     */
    final ParagraphSpan[] getBulletSpans() {
        int start = editText.getSelectionStart(), end = editText.getSelectionEnd();
        if (start == end) {
            // check if we are on the last position, maybe on a new paragraph
            if (end == editText.getTextLength() && editText.getTextLength() > 0 && editText.getText().charAt(end - 1) == '\n') {
                if (bulletSpan == null) {
                    bulletSpan = SpanUtils.getSpanAt(editText.getText(), end, ParagraphSpan.class).copy();
                    pendingPosition = end;
                }
            }
            // get the collapsed span
            return new ParagraphSpan[] { getBulletSpanAtCursor() };
        }
        return editText.getText().getSpans(Math.min(start, end), Math.max(start, end), ParagraphSpan.class);
    }

    /**
     * Returns the RunSpan between the specified selection indices.
     *
     * @return All spans within the current selection
     */
    private RunSpan[] getFormatSpans() {
        SelectionRange selectionRange = new SelectionRange();
        int selectionStart = editText.getSelectionStart(), selectionEnd = editText.getSelectionEnd();
        if (selectionStart != selectionEnd) {
            selectionRange.start = selectionStart;
            selectionRange.end = selectionEnd;
        } else {
            if (wordIterator == null) {
                // Created once with the locale current at that time and reused; the text is set
                // again on each call.
                wordIterator = new WordIterator(editText.getTextServicesLocale());
            }
            // expand the selection start/end to the word at the cursor
            final WordIterator wordIterator = this.wordIterator;
            wordIterator.setCharSequence(editText.getText(), 0, editText.getText().length());
            selectionRange.start = wordIterator.getBeginning(selectionStart);
            selectionRange.end = wordIterator.getEnd(selectionEnd);
            // With a collapsed cursor the range widens to the word around it. Strictly inside a
            // word the whole word is formatted: a cursor at 2 in "hello world" formats 0..5. At
            // either edge of the word the change goes into a pending span instead, and it only
            // affects text typed afterwards.
            if (selectionStart == selectionRange.start) {
                // anchor on the start position
                selectionRange.expanded = true;
                selectionRange.anchor = selectionRange.start;
            } else if (selectionStart == selectionRange.end) {
                // anchor on the end position
                selectionRange.expanded = true;
                selectionRange.anchor = selectionRange.end;
            } else if (editText.getTextLength() == 0) {
                selectionRange.start = 0;
                selectionRange.end = 0;
            } else if (editText.getTextLength() == selectionStart || (selectionRange.start == -1 && selectionRange.end == -1)) {
                selectionRange.start = selectionStart;
                selectionRange.end = selectionStart;
                selectionRange.expanded = true;
                selectionRange.anchor = selectionStart;
            }
        }
        // A -1 from the word lookup falls back to the view's own selection, and the fallback is
        // logged.
        if (selectionRange.start == -1) {
            selectionRange.start = selectionStart;
            Log.w("TextFormatter", "Selection start is -1, returning text view selection start: " + selectionStart);
        }
        if (selectionRange.end == -1) {
            selectionRange.end = selectionEnd;
            Log.w("TextFormatter", "Selection end is -1, returning text view selection end: " + selectionEnd);
        }
        // the format goes to a pending span if the selection is anchored
        if (selectionRange.expanded) {
            if (pendingRunSpan == null) {
                // Created once per pending position and then reused until the next edit attaches
                // it. Several format commands at the same cursor, such as bold and then italic,
                // add up on one copy of the run at the anchor instead of each starting again from
                // the text's run.
                pendingRunSpan = SpanUtils.getSpanAt(editText.getText(), selectionRange.anchor, RunSpan.class).copyForInput();
                // synchronize the RunSpan with the paragraph's indent level
                ParagraphSpan bulletSpan = getBulletSpanAtCursor();
                // The pending run takes the indent level of the paragraph at the cursor, so text
                // typed there matches its paragraph.
                if (bulletSpan != null) {
                    pendingRunSpan.setIndentLevel(bulletSpan.getIndentLevel());
                }
                pendingPosition = selectionRange.anchor;
            }
            return new RunSpan[] { pendingRunSpan };
        }
        // Splitting at both edges keeps the change inside the selection. A run 0..10 with a
        // selection 3..7 becomes 0..3, 3..7 and 7..10, and only the middle part is changed.
        if (editText.getTextLength() > 0) {
            // split the runs at the edges of the range so only the selected text is changed
            SpanUtils.splitSpans(editText.getText(),
                    RunSpan.class, new int[] { selectionRange.start, selectionRange.end });
        }
        return editText.getText().getSpans(Math.min(selectionRange.start, selectionRange.end),
                Math.max(selectionRange.start, selectionRange.end), RunSpan.class);
    }

    /**
     * Performs a search for the specified span type, using the current selection information. If no span
     * is found, the spans of the text are dumped to the log.
     */
    private <T extends FormatSpan> T findSpanAtSelection(Class<? extends T> spanType) {
        Editable editable = editText.getText();
        int start = editText.getSelectionStart(), end = editText.getSelectionEnd();
        final FormatSpan span = (FormatSpan) (start == end ? SpanUtils.getSpanAt(editable, start, spanType)
                : SpanUtils.getSpanAt(editable, Math.min(start, end) + 1, spanType));
        if (span == null) {
            Log.w("TextFormatter", "Selected span is null");
            TextUtils.dumpSpans(editText.getText(), logger, "");
        }
        return (T) span;
    }

    /**
     * Returns the bullet span at the current cursor position.
     *
     */
    final ParagraphSpan getBulletSpanAtCursor() {
        // A pending span takes precedence over the text, so queries like isBold report formatting
        // chosen at the cursor before anything was typed there.
        if (bulletSpan != null) {
            return bulletSpan;
        }
        return findSpanAtSelection(ParagraphSpan.class);
    }

    /**
     * Returns the RunSpan at the current cursor position.
     */
    public final RunSpan getFormatSpanAtCursor() {
        if (pendingRunSpan != null) {
            return pendingRunSpan;
        }
        return findSpanAtSelection(RunSpan.class);
    }

    /**
     * @return true if superscript text is at the cursor or false otherwise
     */
    public final boolean isSuperscriptAtCursor() {
        if (editText == null) {
            return false;
        }
        RunSpan span = getFormatSpanAtCursor();
        return span != null ? span.isSuperscript() : false;
    }

    /**
     * Makes the TextView re-calculate and update its layout and invalidate the text.
     */
    private void refreshTextView() {
        editText.requestLayout();
        editText.invalidate();
    }

    /**
     * Builds a list with TextRuns
     *
     * @param spannable - the spannable from which the list is built
     */
    private static List<TextRun> createRunsFromSpannable(Spannable spannable) {
        // convert this spannable into a text run
        TextRun run = TextRunConverter.toTextRun(new TextRun((TextShape) null), spannable);
        // A single run holds the whole spannable.
        List<TextRun> runs = new ArrayList<TextRun>(1);
        runs.add(run);
        return runs;
    }

    /**
     * Updates a formatting flag of all runs of the shape. If all runs have the flag set, it is cleared,
     * otherwise it is set on all runs.
     *
     * @param flag          the flag to update
     * @param slideViewV2
     */
    static void applyRunStyles(final TextShape shape, final RunFormatFlags.Flag flag, final SlideViewV2 slideViewV2) {
        TextRun textRun = new TextRun(shape.aq());
        boolean enable = true;
        // the flag counts as set only if it's set on every run
        for (RichTextRun run : textRun._rtRuns) {
            // enable is true only when every run has the flag, and also when there are no runs.
            // With 3 runs of which 2 have it set, false is passed to apply for every run.
            enable &= flag.isSet(run);
        }
        for (RichTextRun run : textRun._rtRuns) {
            flag.apply(run, enable);
        }

        // The update is pushed as one command for the whole shape, then the shape editor is
        // reloaded and redrawn.
        UpdateSpannableTextCommand cmd = new UpdateSpannableTextCommand();
        cmd.init(shape, textRun);
        pushUndoCommand(cmd, shape.getSheet().g());

        shape.c(true);

        slideViewV2.shapeEditor.reload();
        slideViewV2.shapeEditor.requestLayout();
        slideViewV2.shapeEditor.invalidate();
    }

    /**
     * Sets the language of the selected range of the shape's text.
     *
     * @param language - the language to set
     */
    static void setShapeLanguage(final TextShape shape, final SlideViewV2 slideViewV2, String language) {
        SpannableWrapper all = TextRunFactory
                .create(shape, PowerPointContext.get(),
                        slideViewV2.getSlideIdx(), 0);
        // Splitting at the selected bounds limits the language change to that range.
        SpanUtils.splitSpans(all, RunSpan.class, new int[] {
                shape.selectedFrom, shape.selectedTo });
        RunSpan[] spans = all.getSpans(shape.selectedFrom,
                shape.selectedTo, RunSpan.class);
        for (RunSpan span : spans) {
            span.setLanguage(language);
        }
        // drop the spell check suggestions of the range
        SuggestionSpan[] suggestions = all.getSpans(
                shape.selectedFrom, shape.selectedTo,
                SuggestionSpan.class);
        // Suggestions in the range are removed so marks computed for the old language do not
        // remain.
        for (SuggestionSpan span : suggestions) {
            all.removeSpan(span);
        }
        UpdateSpannableTextCommand cmd = new UpdateSpannableTextCommand();
        cmd.init(shape, all, true);
        pushUndoCommand(cmd, shape.getSheet().g());
        shape.a(-1, -1, false);
    }

    /**
     * Flag to mark if a text change is pending; the delayed spell check runs once the delay expires.
     */
    private boolean textChangePending;

    /**
     * Runs the pending spell check of the shape right away.
     */
    public final void flushPendingRefresh() {
        // Acts only when a check is owed: the delayed one is cancelled and this shape is checked
        // right away.
        if (textChangePending) {
            AppContext.handler.removeCallbacks(delayedRefresh);
            Slide slide = null;
            Sheet sheet = shape.getSheet();
            // Shapes whose sheet is not a Slide are checked with index 0.
            int idx = 0;
            if (sheet instanceof Slide) {
                slide = (Slide) sheet;
                idx = slide._slideNo;
            }
            viewer.getSpellCheckScheduler().checkShape(shape, idx);
            textChangePending = false;
        }
    }

    private static void pushUndoCommand(ShapeChangeCommand cmd, org.apache.poi.hslf.usermodel.SlideShow document) {
        try {
            // A failed add is only logged: the command is dropped and the caller is not told.
            document.a(cmd);
        } catch (IOException e) {
            Log.e("TextFormatter", "Can`t add command to the undo stack");
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void toggleStrikethrough() {
        applyFormatCommand(5, null);
    }

    /** {@inheritDoc} */
    @Override
    public final void toggleShadow() {
        applyFormatCommand(6, null);
    }

    /** {@inheritDoc} */
    @Override
    public final void toggleBold() {
        applyFormatCommand(7, null);
    }

    /** {@inheritDoc} */
    @Override
    public final void toggleItalic() {
        applyFormatCommand(16, null);
    }

    /** {@inheritDoc} */
    @Override
    public final void alignLeft() {
        applyFormatCommand(10, null);
    }

    /** {@inheritDoc} */
    @Override
    public final void alignRight() {
        applyFormatCommand(12, null);
    }

    /** {@inheritDoc} */
    @Override
    public final void alignCenter() {
        applyFormatCommand(11, null);
    }

    /** {@inheritDoc} */
    @Override
    public final void enableListStyle() {
        applyFormatCommand(3, null);

    }

    /** {@inheritDoc} */
    @Override
    public final void disableListStyle() {
        applyFormatCommand(4, null);
    }


}
