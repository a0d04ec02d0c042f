/*
 * Inserts the text of a drop into an EditText at its selection, replacing any selected text.
 */
package com.dalnevia.office.powerpoint.transfer;

import android.content.ClipData;
import android.view.View;
import android.widget.EditText;

/** Text dropped on the text being edited from elsewhere: it goes in at the cursor. */
public final class DropHandler
{
    private DropHandler()
    {
    }

    public static void handleDrop(ClipData data, EditText editText, Object dragStartedBy, View.DragShadowBuilder shadow)
    {
        // A drop that started in this same view is ignored.
        if (data == null || editText == null || dragStartedBy == editText)
            return;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.getItemCount(); i++)
        {
            // Items join without separators; null texts are skipped.
            CharSequence item = data.getItemAt(i).coerceToText(editText.getContext());
            if (item != null)
                text.append(item);
        }
        // Min and max order a backward selection; clamping turns -1 (no selection) into 0.
        int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
        int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
        editText.getText().replace(start, end, text);
    }
}
