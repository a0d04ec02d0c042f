package org.apache.poi.hssf.usermodel;

/**
 * A style edit of the alignment: a tells that the horizontal alignment changes, b the vertical one.
 */
public class AlignmentEdit extends HSSFCellStyle {
    /** Whether the horizontal alignment changes. */
    public boolean a;
    /** Whether the vertical alignment changes. */
    public boolean b;

    public AlignmentEdit(HSSFCellStyle style) {
        super(style);
    }

    @Override
    void merge(HSSFCellStyle other, FontEdit description) {
        if (other instanceof AlignmentEdit && other.used(ALIGNMENT)) {
            AlignmentEdit edit = (AlignmentEdit) other;
            short horizontal = k();
            short vertical = m();
            int wrap = record.field_4_alignment_options & 8;
            super.merge(other, description);
            if (!edit.a)
                b(horizontal);
            if (!edit.b)
                c(vertical);
            record.field_4_alignment_options = (short) ((record.field_4_alignment_options & ~8) | wrap);
            return;
        }
        super.merge(other, description);
    }
}
