package org.apache.poi.hssf.record;

import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.util.LittleEndianOutput;

import java.util.Arrays;

/**
 * NAME: a defined name: its text (or built-in code), the sheet it belongs to (0: the workbook) and the
 * formula it stands for.
 */
public final class NameRecord extends Record {
    public static final short sid = 0x18;
    public static final int HIDDEN = 0x01;
    public static final int BUILT_IN = 0x20;
    /** Built-in name: the database range of a sheet's autofilter. */
    public static final int FILTER_DATABASE = 0x0D;
    /** Built-in name: the print area. */
    public static final int PRINT_AREA = 0x06;
    /** The built-in names in the order of their codes. */
    private static final String[] BUILT_IN_NAMES = {"Consolidate_Area", "Auto_Open", "Auto_Close", "Extract", "Database",
            "Criteria", "Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate", "Auto_Deactivate", "Sheet_Title",
            "_FilterDatabase"};

    public short field_1_option_flag;
    public byte field_2_keyboard_shortcut;
    public int field_5_externSheetIndex_plus1;
    /** The 1-based index of the sheet the name belongs to; 0 for a workbook name. */
    public int field_6_sheetNumber;
    public String field_12_name_text = "";
    public Ptg[] field_13_name_definition = new Ptg[0];
    /** The definition as the user typed it, when it is not (yet) in tokens. */
    public String _nameDefinitionText;
    private String[] texts = {"", "", "", ""};

    public NameRecord() {
    }

    public NameRecord(RecordInputStream in) {
        field_1_option_flag = in.readShort();
        field_2_keyboard_shortcut = in.readByte();
        int nameLength = in.readUByte();
        int definitionSize = in.readUShort();
        field_5_externSheetIndex_plus1 = in.readUShort();
        field_6_sheetNumber = in.readUShort();
        int[] lengths = {in.readUByte(), in.readUByte(), in.readUByte(), in.readUByte()};
        if (isBuiltIn()) {
            int flags = in.readUByte();
            field_12_name_text = String.valueOf((char) ((flags & 1) != 0 ? in.readUShort() : in.readUByte()));
        } else {
            field_12_name_text = in.readStringOfLength(nameLength);
        }
        field_13_name_definition = Ptg.read(definitionSize, in);
        for (int k = 0; k < 4; k++)
            texts[k] = lengths[k] > 0 && in.remaining() > 0 ? in.readStringOfLength(lengths[k]) : "";
    }

    public boolean isBuiltIn() {
        return (field_1_option_flag & BUILT_IN) != 0;
    }

    public boolean isHidden() {
        return (field_1_option_flag & HIDDEN) != 0;
    }

    /** The built-in code of a built-in name, or -1. */
    public int builtInCode() {
        return isBuiltIn() && field_12_name_text.length() == 1 ? field_12_name_text.charAt(0) : -1;
    }

    /** Makes this the built-in name of the code. */
    public void builtIn(int code) {
        field_1_option_flag |= BUILT_IN;
        field_12_name_text = String.valueOf((char) code);
    }

    /** The name's text (built-in names as Excel shows them). */
    public String getName() {
        int code = builtInCode();
        if (code == -1)
            return field_12_name_text;
        return code < BUILT_IN_NAMES.length ? BUILT_IN_NAMES[code] : "_BuiltIn" + code;
    }

    /** The code of a built-in name as Excel shows it ("Print_Area" gives 6), or -1. */
    public static int builtInCodeOf(String name) {
        return Arrays.asList(BUILT_IN_NAMES).indexOf(name);
    }

    /** Sets the name's text. */
    public void a(String name) {
        field_12_name_text = name;
        field_1_option_flag &= ~BUILT_IN;
    }

    /** Sets the definition. */
    public void a(Ptg[] definition) {
        field_13_name_definition = definition;
    }

    /** A copy of the definition. */
    public Ptg[] l() {
        return Ptg.c(field_13_name_definition);
    }

    private static boolean wide(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    private static int textSize(String text) {
        return text.isEmpty() ? 0 : 1 + text.length() * (wide(text) ? 2 : 1);
    }

    private static void writeText(LittleEndianOutput out, String text) {
        if (text.isEmpty())
            return;
        boolean wide = wide(text);
        out.writeByte(wide ? 1 : 0);
        out.writeChars(text, wide);
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        int size = 14 + 1 + field_12_name_text.length() * (wide(field_12_name_text) ? 2 : 1);
        size += Ptg.size(field_13_name_definition) + Ptg.extraSize(field_13_name_definition);
        for (String text : texts)
            size += textSize(text);
        return size;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_option_flag);
        out.writeByte(field_2_keyboard_shortcut);
        out.writeByte(field_12_name_text.length());
        out.writeShort(Ptg.size(field_13_name_definition));
        out.writeShort(field_5_externSheetIndex_plus1);
        out.writeShort(field_6_sheetNumber);
        for (String text : texts)
            out.writeByte(text.length());
        boolean wide = wide(field_12_name_text);
        out.writeByte(wide ? 1 : 0);
        out.writeChars(field_12_name_text, wide);
        Ptg.write(field_13_name_definition, out);
        for (String text : texts)
            writeText(out, text);
    }
}
