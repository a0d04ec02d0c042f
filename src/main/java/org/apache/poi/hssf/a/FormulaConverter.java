/*
 * Converts spreadsheet formulas between their text and their tokens in reverse Polish order, in
 * both directions. Token to text walks the tokens with a stack of strings: each operand pushes its
 * text, and each operator or function pops its operands and pushes one combined string, so the top
 * of the stack is the result. Text to tokens strips one leading = and runs a recursive-descent
 * Parser, whose levels call one another from lowest to highest precedence and append tokens to one
 * list in postfix order. The Parser keeps a single cursor, pos, which every level moves forward. A
 * token class (reference, value or array) is passed down, and valueClass turns an operand to the
 * value class once an operator consumes it. Any RuntimeException while parsing makes the result
 * null.
 */
package org.apache.poi.hssf.a;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.formula.Area3DPtg;
import org.apache.poi.hssf.record.formula.ArrayPtg;
import org.apache.poi.hssf.record.formula.AttrPtg;
import org.apache.poi.hssf.record.formula.BoolPtg;
import org.apache.poi.hssf.record.formula.FuncPtg;
import org.apache.poi.hssf.record.formula.MemPtg;
import org.apache.poi.hssf.record.formula.MissingArgPtg;
import org.apache.poi.hssf.record.formula.NamePtg;
import org.apache.poi.hssf.record.formula.NumberPtg;
import org.apache.poi.hssf.record.formula.NumberText;
import org.apache.poi.hssf.record.formula.OperatorPtg;
import org.apache.poi.hssf.record.formula.ParenthesisPtg;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.Ref3DPtg;
import org.apache.poi.hssf.record.formula.RefErrorPtg;
import org.apache.poi.hssf.record.formula.RefPtg;
import org.apache.poi.hssf.record.formula.StringPtg;
import org.apache.poi.hssf.record.formula.IntPtg;
import org.apache.poi.hssf.record.formula.b.FunctionMetadata;
import org.apache.poi.hssf.record.formula.b.FunctionMetadataRegistry;
import org.apache.poi.hssf.record.formula.eval.ErrorConstants;
import org.apache.poi.hssf.record.formula.AreaPtg;
import org.apache.poi.hssf.record.formula.ErrPtg;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Formulas between their text (as typed, without the leading =) and their tokens (in reverse Polish
 * order, as xls files keep them).
 */
public final class FormulaConverter {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private FormulaConverter() {
    }

    // ---- tokens to text

    /** The text of the tokens (display: as shown to the user; the text is the same either way). */
    public static String a(HSSFWorkbook workbook, Ptg[] tokens, boolean display) {
        // A null token array gives empty text; an empty array also gives "" through the
        // empty-stack check at the end.
        if (tokens == null)
            return "";
        Deque<String> stack = new ArrayDeque<>();
        for (Ptg token : tokens) {
            // Attribute tokens add no text, except the SUM kind, which wraps the top entry: a
            // stack of [A1:A3] becomes [SUM(A1:A3)].
            if (token instanceof AttrPtg) {
                AttrPtg attr = (AttrPtg) token;
                if (attr.is(AttrPtg.SUM) && !stack.isEmpty())
                    stack.push("SUM(" + stack.pop() + ")");
                continue;
            }
            if (token instanceof MemPtg)
                continue;
            // A parenthesis token wraps the top entry, which restores grouping that postfix order
            // drops: the tokens 1, 2, +, paren, 3, * give "1+2", then "(1+2)", then "(1+2)*3".
            if (token instanceof ParenthesisPtg) {
                if (!stack.isEmpty())
                    stack.push("(" + stack.pop() + ")");
                continue;
            }
            if (token instanceof OperatorPtg) {
                OperatorPtg op = (OperatorPtg) token;
                // Percent is written after its operand (50 with % gives "50%"); any other unary
                // operator puts its symbol before the operand.
                if (op.operandCount() == 1) {
                    String x = pop(stack);
                    stack.push(op.sid == OperatorPtg.PERCENT ? x + "%" : op.symbol() + x);
                } else {
                    // The right operand was pushed last, so it is popped first. Because pop
                    // answers "" on a short stack, a malformed token list gives partial text
                    // instead of an exception. Intersection is written as one space between its
                    // operands.
                    String y = pop(stack);
                    String x = pop(stack);
                    String symbol = op.sid == OperatorPtg.INTERSECTION ? " " : op.symbol();
                    stack.push(x + symbol + y);
                }
                continue;
            }
            if (token instanceof FuncPtg) {
                FuncPtg func = (FuncPtg) token;
                int count = func.argCount;
                String[] args = new String[count];
                // Arguments are popped from last to first, so args[0] ends up as the leftmost
                // argument.
                for (int k = count - 1; k >= 0; k--)
                    args[k] = pop(stack);
                String name;
                int first = 0;
                // For an external function, the first argument is the name token that function()
                // in the parser places before the real arguments. Its text becomes the function
                // name, and only the remaining arguments are listed: args [NAME, A1, B1] give
                // NAME(A1,B1).
                if (func.index == FuncPtg.EXTERNAL && count > 0) {
                    name = args[0];
                    first = 1;
                } else {
                    name = func.d();
                }
                // Arguments are joined with commas and no spaces.
                StringBuilder text = new StringBuilder(name).append('(');
                for (int k = first; k < count; k++) {
                    if (k > first)
                        text.append(',');
                    text.append(args[k]);
                }
                stack.push(text.append(')').toString());
                continue;
            }
            // Any other token is an operand and pushes exactly one string.
            stack.push(operand(workbook, token));
        }
        // The top entry is the whole formula; entries below it would come only from a malformed
        // list and are ignored.
        return stack.isEmpty() ? "" : stack.peek();
    }

    private static String pop(Deque<String> stack) {
        return stack.isEmpty() ? "" : stack.pop();
    }

    /** The text of an operand token. */
    private static String operand(HSSFWorkbook workbook, Ptg token) {
        // A 3-D reference gets its sheet prefix in front of the token's own text; when the sheet
        // cannot be resolved, the whole operand becomes #REF!.
        if (token instanceof Ref3DPtg || token instanceof Area3DPtg) {
            int externSheet = token instanceof Ref3DPtg ? ((Ref3DPtg) token).externSheet : ((Area3DPtg) token).externSheet;
            String sheet = sheetPrefix(workbook, externSheet);
            return sheet == null ? "#REF!" : sheet + token.d();
        }
        if (token instanceof NamePtg) {
            NamePtg name = (NamePtg) token;
            // Names cannot be resolved without a workbook, so they show as #NAME?.
            if (workbook == null)
                return "#NAME?";
            if (name.external)
                return workbook.j.externalName(name.externSheet, name.index);
            // The token's name index counts from 1, so one is taken off here. This mirrors the
            // parser, which stores the found index plus one.
            NameRecord record = workbook.h(name.index - 1);
            return record == null ? "#NAME?" : record.getName();
        }
        // Numbers go through NumberText.format instead of the token's own text.
        if (token instanceof NumberPtg)
            return NumberText.format(((NumberPtg) token).a);
        return token.d();
    }

    /** The sheet part of a 3-D reference (Sheet1! or 'My sheet'!), or null when its sheet is gone. */
    private static String sheetPrefix(HSSFWorkbook workbook, int externSheet) {
        if (workbook == null)
            return null;
        // An index outside the externSheets list gives null. So does a negative first entry, such
        // as the other-file or add-in markers, or one at or beyond the bound from workbook.j();
        // the caller then shows #REF!.
        int[] ref = externSheet >= 0 && externSheet < workbook.j.externSheets.size() ? workbook.j.externSheets.get(externSheet) : null;
        if (ref == null || ref[0] < 0 || ref[0] >= workbook.j())
            return null;
        String first = workbook.c(ref[0]);
        // When the last sheet differs and is valid, both names are quoted together as one name,
        // giving a form such as Sheet1:Sheet3!. An invalid last sheet falls back to the first
        // sheet alone.
        if (ref[1] != ref[0] && ref[1] >= 0 && ref[1] < workbook.j())
            return org.apache.poi.hssf.b.CellRangeAddressBase.quoteSheetName(first + ":" + workbook.c(ref[1])) + "!";
        return org.apache.poi.hssf.b.CellRangeAddressBase.quoteSheetName(first) + "!";
    }

    // ---- text to tokens

    /** The tokens of the formula text, read on the sheet of the index (-1: none); null when it can't be read. */
    public static Ptg[] b(String formula, HSSFWorkbook workbook, int sheetIndex) {
        // Reads the formula as if it were in cell (0, 0).
        return b(formula, workbook, sheetIndex, 0, 0);
    }

    /** The tokens of the formula text, read on the sheet of the index at the cell (row, column); null when it can't be read. */
    public static Ptg[] b(String formula, HSSFWorkbook workbook, int sheetIndex, int row, int column) {
        // A null formula gives null. Surrounding whitespace and one leading = are removed before
        // parsing.
        if (formula == null)
            return null;
        String text = formula.trim();
        if (text.startsWith("="))
            text = text.substring(1);
        try {
            Parser parser = new Parser(text, workbook);
            List<Ptg> tokens = new ArrayList<>();
            // The whole formula is parsed in the value class.
            parser.expression(tokens, Ptg.CLASS_VALUE);
            parser.skipSpaces();
            // Text left after a complete expression is an error. For "1 2", the parser stops after
            // 1 and the 2 that remains makes the result null.
            if (parser.pos < text.length())
                throw new IllegalArgumentException("Unexpected " + text.charAt(parser.pos));
            return tokens.toArray(new Ptg[0]);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Reads formula text into tokens by precedence: comparison, concatenation, sum, product, power, unary, percent, range. */
    private static final class Parser {
        private final String text;
        private final HSSFWorkbook workbook;
        /**
         * The cursor into text. It is package-visible so that b can check for leftover text after
         * parsing.
         */
        int pos;

        Parser(String text, HSSFWorkbook workbook) {
            this.text = text;
            this.workbook = workbook;
        }

        /**
         * Only spaces, line feeds and carriage returns are skipped; a tab stops the skipping.
         */
        void skipSpaces() {
            while (pos < text.length() && (text.charAt(pos) == ' ' || text.charAt(pos) == '\n' || text.charAt(pos) == '\r'))
                pos++;
        }

        /**
         * A case-insensitive look-ahead that does not consume anything; callers advance pos by the
         * length they matched.
         */
        private boolean at(String s) {
            skipSpaces();
            return text.regionMatches(true, pos, s, 0, s.length());
        }

        /**
         * Answers 0 at the end of the text, and callers read 0 as end of input.
         */
        private char peek() {
            skipSpaces();
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        /**
         * Comparison is the lowest level, and the loop makes it left-associative. Two-character
         * operators are tested before < and > so that "<=" is not read as < followed by =.
         */
        void expression(List<Ptg> out, byte tokenClass) {
            concat(out, tokenClass);
            while (true) {
                int op;
                if (at("<>")) {
                    op = OperatorPtg.NOT_EQUAL;
                    pos += 2;
                } else if (at("<=")) {
                    op = OperatorPtg.LESS_EQUAL;
                    pos += 2;
                } else if (at(">=")) {
                    op = OperatorPtg.GREATER_EQUAL;
                    pos += 2;
                } else if (at("<")) {
                    op = OperatorPtg.LESS;
                    pos++;
                } else if (at(">")) {
                    op = OperatorPtg.GREATER;
                    pos++;
                } else if (at("=")) {
                    op = OperatorPtg.EQUAL;
                    pos++;
                } else {
                    return;
                }
                // The left operand is set to the value class before the right operand's tokens are
                // appended, because valueClass only touches the last token. The right operand is
                // handled the same way afterwards. A1=B1 gives A1(value) B1(value) =.
                valueClass(out);
                concat(out, Ptg.CLASS_VALUE);
                valueClass(out);
                out.add(OperatorPtg.a(op));
            }
        }

        /** One level of left-associative binary operators. */
        private interface Level {
            void parse(List<Ptg> out, byte tokenClass);
        }

        /** Operands of the next level joined by the operators whose symbols (one character) and codes are given. */
        private void binary(List<Ptg> out, byte tokenClass, Level next, String symbols, int... codes) {
            // Only the first operand keeps the caller's class; every later operand is parsed in
            // the value class. The index of the symbol picks the code: '-' sits at index 1 of
            // "+-", so it picks SUBTRACT. The loop makes the operators left-associative: 1-2-3
            // gives 1 2 - 3 -.
            next.parse(out, tokenClass);
            while (true) {
                int at = symbols.indexOf(peek());
                if (peek() == 0 || at < 0)
                    return;
                pos++;
                valueClass(out);
                next.parse(out, Ptg.CLASS_VALUE);
                valueClass(out);
                out.add(OperatorPtg.a(codes[at]));
            }
        }

        private void concat(List<Ptg> out, byte tokenClass) {
            binary(out, tokenClass, this::sum, "&", OperatorPtg.CONCAT);
        }

        private void sum(List<Ptg> out, byte tokenClass) {
            binary(out, tokenClass, this::product, "+-", OperatorPtg.ADD, OperatorPtg.SUBTRACT);
        }

        private void product(List<Ptg> out, byte tokenClass) {
            binary(out, tokenClass, this::power, "*/", OperatorPtg.MULTIPLY, OperatorPtg.DIVIDE);
        }

        private void power(List<Ptg> out, byte tokenClass) {
            // Power is left-associative here as well: 2^3^2 gives 2 3 ^ 2 ^.
            binary(out, tokenClass, this::unary, "^", OperatorPtg.POWER);
        }

        /**
         * Unary sits below power, so a sign binds tighter: -2^2 gives 2, unary minus, 2, ^, which
         * is (-2)^2. The recursion allows repeated signs, as in --A1.
         */
        private void unary(List<Ptg> out, byte tokenClass) {
            char c = peek();
            if (c == '-' || c == '+') {
                pos++;
                unary(out, Ptg.CLASS_VALUE);
                valueClass(out);
                out.add(OperatorPtg.a(c == '-' ? OperatorPtg.UNARY_MINUS : OperatorPtg.UNARY_PLUS));
                return;
            }
            percent(out, tokenClass);
        }

        private void percent(List<Ptg> out, byte tokenClass) {
            range(out, tokenClass);
            // Percent is a postfix operator and can repeat: 50%% gives 50 % %.
            while (peek() == '%') {
                pos++;
                valueClass(out);
                out.add(OperatorPtg.a(OperatorPtg.PERCENT));
            }
        }

        private void range(List<Ptg> out, byte tokenClass) {
            primary(out, tokenClass);
            // This loop handles a colon that tryReference did not take, such as one after a name
            // or after a reference whose second part failed. The operand after the colon is parsed
            // in the reference class.
            while (peek() == ':') {
                pos++;
                primary(out, Ptg.CLASS_REF);
                out.add(OperatorPtg.a(OperatorPtg.RANGE));
            }
        }

        /** An operand that an operator uses takes the value class. */
        private static void valueClass(List<Ptg> out) {
            // Only a cell, area or name token changes class. A compound operand ends in an
            // operator token, which is left as it is.
            if (out.isEmpty())
                return;
            Ptg last = out.get(out.size() - 1);
            if (last instanceof RefPtg || last instanceof AreaPtg || last instanceof NamePtg)
                last.ptgClass = Ptg.CLASS_VALUE;
        }

        private void primary(List<Ptg> out, byte tokenClass) {
            char c = peek();
            // Running out of text where an operand is expected fails the formula.
            if (c == 0)
                throw new IllegalArgumentException("The formula ends too soon");
            // The inner expression keeps the caller's class. A ParenthesisPtg is appended after it
            // so that the conversion back to text can restore the brackets.
            if (c == '(') {
                pos++;
                expression(out, tokenClass);
                expect(')');
                out.add(ParenthesisPtg.a);
                return;
            }
            if (c == '"') {
                out.add(new StringPtg(string()));
                return;
            }
            if (c == '{') {
                out.add(array());
                return;
            }
            if (c == '#') {
                out.add(error());
                return;
            }
            // a reference, a number, a name, a function, TRUE/FALSE
            int start = pos;
            // A reference is tried before a number and before a word, so that 1:1 is read as a row
            // range and A1 as a cell rather than a name. pos is reset afterwards because
            // tryReference may have moved it.
            Ptg ref = tryReference(tokenClass);
            if (ref != null) {
                out.add(ref);
                return;
            }
            pos = start;
            if (Character.isDigit(c) || c == '.') {
                out.add(number());
                return;
            }
            String word = word();
            if (word.isEmpty())
                throw new IllegalArgumentException("Unexpected " + c);
            // A word directly followed by '(' is a function call. The '(' is consumed here and the
            // matching ')' inside function().
            if (peek() == '(') {
                pos++;
                function(word, out, tokenClass);
                return;
            }
            // TRUE and FALSE match in any case, but only when no '(' follows.
            if (word.equalsIgnoreCase("TRUE")) {
                out.add(new BoolPtg(true));
                return;
            }
            if (word.equalsIgnoreCase("FALSE")) {
                out.add(new BoolPtg(false));
                return;
            }
            // Any other word must be a defined name, so every name fails without a workbook. The
            // stored index is one higher than the found one, matching the operand code that
            // subtracts one.
            int name = workbook == null ? -1 : nameIndex(word);
            if (name < 0)
                throw new IllegalArgumentException("Unknown name " + word);
            NamePtg ptg = new NamePtg(name + 1);
            ptg.ptgClass = tokenClass;
            out.add(ptg);
        }

        private int nameIndex(String word) {
            // A case-insensitive linear search up to the bound from workbook.L(); the first match
            // wins.
            for (int k = 0; k < workbook.L(); k++) {
                if (workbook.h(k).getName().equalsIgnoreCase(word))
                    return k;
            }
            return -1;
        }

        private void expect(char c) {
            if (peek() != c)
                throw new IllegalArgumentException("Expected " + c);
            pos++;
        }

        private String string() {
            StringBuilder s = new StringBuilder();
            // Skips the opening quote. Inside the string, a doubled quote stands for one quote and
            // spaces are kept: "say ""hi""" gives say "hi". A missing closing quote throws.
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    if (pos < text.length() && text.charAt(pos) == '"') {
                        s.append('"');
                        pos++;
                    } else {
                        return s.toString();
                    }
                } else {
                    s.append(c);
                }
            }
            throw new IllegalArgumentException("The text has no closing quote");
        }

        private Ptg error() {
            String[] names = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};
            int[] codes = {ErrorConstants.NULL, ErrorConstants.DIV0, ErrorConstants.VALUE, ErrorConstants.REF, ErrorConstants.NAME, ErrorConstants.NUM, ErrorConstants.NA};
            for (int k = 0; k < names.length; k++) {
                // The error literal is matched in any case. #REF! gives a RefErrorPtg; the other
                // errors go through ErrPtg.a with their code.
                if (text.regionMatches(true, pos, names[k], 0, names[k].length())) {
                    pos += names[k].length();
                    if (codes[k] == ErrorConstants.REF)
                        return new RefErrorPtg(false);
                    return ErrPtg.a(codes[k]);
                }
            }
            throw new IllegalArgumentException("Unknown error");
        }

        private Ptg number() {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            // An exponent is taken only when digits follow the e and its optional sign. Otherwise
            // pos goes back to the e, so "2e" reads only 2.
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                int save = pos;
                pos++;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
                    pos++;
                if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                        pos++;
                } else {
                    pos = save;
                }
            }
            double value = Double.parseDouble(text.substring(start, pos));
            // An IntPtg is used only for whole values from 0 to 65535 written without a dot or
            // exponent: 5 gives IntPtg 5, while 5.0, 70000 and 1e3 give a NumberPtg. A lone "."
            // throws in parseDouble.
            if (value == Math.rint(value) && value >= 0 && value <= 65535 && text.substring(start, pos).indexOf('.') < 0
                    && text.substring(start, pos).toLowerCase(Locale.ROOT).indexOf('e') < 0)
                return new IntPtg((int) value);
            return new NumberPtg(value);
        }

        /**
         * Values are read in row order, with ',' between columns and ';' between rows, up to '}'.
         * rows starts at 1 and columns is the widest row: {1,2;3,4} gives 2 rows, 2 columns and
         * the values 1.0, 2.0, 3.0, 4.0. An empty {} reaches number() with no digits, whose parse
         * throws, so the formula gives null.
         */
        private ArrayPtg array() {
            pos++;
            List<Object> values = new ArrayList<>();
            int rows = 1;
            int columns = 0;
            int inRow = 0;
            while (true) {
                char c = peek();
                Object value;
                if (c == '"') {
                    value = string();
                } else if (c == '#') {
                    Ptg e = error();
                    // For #REF!, error() answers a RefErrorPtg instead of an ErrPtg, so the REF
                    // code is filled in directly.
                    value = new ArrayPtg.ErrorCode(e instanceof ErrPtg ? ((ErrPtg) e).code : ErrorConstants.REF);
                } else if (at("TRUE")) {
                    pos += 4;
                    value = Boolean.TRUE;
                } else if (at("FALSE")) {
                    pos += 5;
                    value = Boolean.FALSE;
                } else {
                    // A number may carry a leading minus, and spaces between the sign and the
                    // digits are skipped. Whole numbers read as IntPtg are stored as doubles like
                    // any other number.
                    boolean negative = false;
                    if (c == '-') {
                        negative = true;
                        pos++;
                    }
                    skipSpaces();
                    Ptg n = number();
                    double v = n instanceof IntPtg ? ((IntPtg) n).a : ((NumberPtg) n).a;
                    value = negative ? -v : v;
                }
                values.add(value);
                inRow++;
                c = peek();
                // The separator is consumed before it is checked; at the end of the text, peek
                // gave 0 and the array fails.
                pos++;
                if (c == ',') {
                    continue;
                }
                if (c == ';') {
                    columns = Math.max(columns, inRow);
                    inRow = 0;
                    rows++;
                    continue;
                }
                if (c == '}') {
                    columns = Math.max(columns, inRow);
                    break;
                }
                throw new IllegalArgumentException("Bad array");
            }
            return new ArrayPtg(rows, columns, values.toArray());
        }

        private String word() {
            skipSpaces();
            int start = pos;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                // The word may contain letters, digits, '_', '.' and '\'. It can be empty, which
                // primary reports as unexpected.
                if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '\\')
                    pos++;
                else
                    break;
            }
            return text.substring(start, pos);
        }

        /** A reference (A1, $A$1:B2, A:A, 1:1, Sheet1!A1, 'My sheet'!A1:B2), or null with pos unchanged. */
        private Ptg tryReference(byte tokenClass) {
            skipSpaces();
            int start = pos;
            int sheetFirst = -1;
            int sheetLast = -1;
            boolean threeD = false;
            // An optional sheet prefix comes first. "Sheet1:Sheet3" is split into first and last
            // sheets. An unknown sheet, or any sheet without a workbook, throws instead of
            // answering null, so the formula fails.
            String sheet = sheetName();
            if (sheet != null && peek() == '!') {
                pos++;
                threeD = true;
                String[] parts = splitSheets(sheet);
                sheetFirst = workbook == null ? -1 : workbook.a(parts[0]);
                sheetLast = parts.length > 1 && workbook != null ? workbook.a(parts[1]) : sheetFirst;
                if (sheetFirst < 0 || sheetLast < 0)
                    throw new IllegalArgumentException("Unknown sheet " + sheet);
            } else {
                pos = start;
            }
            int refStart = pos;
            int[] first = cellPart();
            // With a sheet prefix read, a missing cell part is an error; without one, pos is reset
            // and the text is tried as something else.
            if (first == null) {
                pos = start;
                if (threeD)
                    throw new IllegalArgumentException("No reference after the sheet");
                return null;
            }
            int[] last = null;
            int afterFirst = pos;
            // The colon must follow the first part directly, with no spaces. If the second part
            // fails, pos goes back to just before the colon, which range() may then handle.
            if (pos < text.length() && text.charAt(pos) == ':') {
                pos++;
                last = cellPart();
                if (last == null)
                    pos = afterFirst;
            }
            // a lone row or column (A or 1) is not a reference
            if (last == null && (first[0] < 0 || first[1] < 0)) {
                pos = start;
                return null;
            }
            // Both ends must have the same kind of part: A:B, 1:2 and A1:B2 pass, while A1:B and
            // A:1 do not.
            if (last != null && ((first[0] < 0) != (last[0] < 0) || (first[1] < 0) != (last[1] < 0))) {
                pos = start;
                return null;
            }
            // a word that goes on (a name such as A1B) or a function call is not a reference
            if (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '(')) {
                pos = start;
                return null;
            }
            if (refStart == pos) {
                pos = start;
                return null;
            }
            Ptg ptg;
            if (last == null) {
                // An absolute flag of 0 means relative, so $A1 has a relative row and an absolute
                // column.
                if (threeD)
                    ptg = new Ref3DPtg(workbook.j.externSheet(sheetFirst, sheetLast), first[0], first[1], first[2] == 0, first[3] == 0);
                else
                    ptg = new RefPtg(first[0], first[1], first[2] == 0, first[3] == 0);
            } else {
                // Whole columns and rows are filled out: A:A covers rows 0 to 65535, and 1:1
                // covers columns 0 to 255. The corners are then ordered with their relative flags:
                // B2:A1 has r1=1 and r2=0, which swap, and c1=1 and c2=0, which swap, giving
                // A1:B2.
                int r1 = first[0] < 0 ? 0 : first[0];
                int r2 = last[0] < 0 ? 65535 : last[0];
                int c1 = first[1] < 0 ? 0 : first[1];
                int c2 = last[1] < 0 ? 255 : last[1];
                boolean r1rel = first[2] == 0, r2rel = last[2] == 0, c1rel = first[3] == 0, c2rel = last[3] == 0;
                if (r1 > r2) {
                    int x = r1; r1 = r2; r2 = x;
                    boolean y = r1rel; r1rel = r2rel; r2rel = y;
                }
                if (c1 > c2) {
                    int x = c1; c1 = c2; c2 = x;
                    boolean y = c1rel; c1rel = c2rel; c2rel = y;
                }
                if (threeD)
                    ptg = new Area3DPtg(workbook.j.externSheet(sheetFirst, sheetLast), r1, r2, c1, c2, r1rel, r2rel, c1rel, c2rel);
                else
                    ptg = new AreaPtg(r1, r2, c1, c2, r1rel, r2rel, c1rel, c2rel);
            }
            ptg.ptgClass = tokenClass;
            return ptg;
        }

        private static String[] splitSheets(String sheet) {
            // A colon at index 0 does not split, so the whole text stays one sheet name.
            int colon = sheet.indexOf(':');
            if (colon > 0)
                return new String[]{sheet.substring(0, colon), sheet.substring(colon + 1)};
            return new String[]{sheet};
        }

        /** A sheet name ('quoted' or plain), or null. */
        private String sheetName() {
            skipSpaces();
            // In a quoted name, a doubled quote stands for one quote. An unclosed quote answers
            // null with pos unchanged. pos moves past the closing quote even when no '!' follows,
            // and tryReference resets it in that case.
            if (pos < text.length() && text.charAt(pos) == '\'') {
                StringBuilder s = new StringBuilder();
                int p = pos + 1;
                while (p < text.length()) {
                    char c = text.charAt(p++);
                    if (c == '\'') {
                        if (p < text.length() && text.charAt(p) == '\'') {
                            s.append('\'');
                            p++;
                        } else {
                            pos = p;
                            return s.toString();
                        }
                    } else {
                        s.append(c);
                    }
                }
                return null;
            }
            int p = pos;
            // A plain name is letters, digits, '_', '.' and ':', and it counts only when it is
            // non-empty and directly followed by '!'. pos is left on the '!', which the caller
            // consumes.
            while (p < text.length() && (Character.isLetterOrDigit(text.charAt(p)) || text.charAt(p) == '_' || text.charAt(p) == '.' || text.charAt(p) == ':'))
                p++;
            if (p < text.length() && text.charAt(p) == '!' && p > pos) {
                String name = text.substring(pos, p);
                pos = p;
                return name;
            }
            return null;
        }

        /** {row, column, row absolute, column absolute} of A1, $A$1, A or 1 (a missing part is -1); null when there is none. */
        private int[] cellPart() {
            int p = pos;
            int colAbs = 0, rowAbs = 0;
            if (p < text.length() && text.charAt(p) == '$') {
                colAbs = 1;
                p++;
            }
            int col = -1;
            int letters = 0;
            // Up to three ASCII letters are read in bijective base 26. For AB: A gives
            // (−1+1)·26+0=0, then B gives (0+1)·26+1=27. IV gives 255, the largest allowed; IW
            // gives 256, and a fourth letter also rejects the part.
            while (p < text.length() && letters < 4 && Character.isLetter(text.charAt(p)) && text.charAt(p) < 128) {
                col = (col + 1) * 26 + (Character.toUpperCase(text.charAt(p)) - 'A');
                p++;
                letters++;
            }
            // When no letters follow, a leading '$' is not a column mark: p goes back so the '$'
            // can be read as the row mark, as in $1.
            if (letters == 0) {
                colAbs = 0;
                p = pos;
            } else if (letters > 3 || col > 255) {
                return null;
            }
            if (p < text.length() && text.charAt(p) == '$') {
                rowAbs = 1;
                p++;
            }
            int digitsStart = p;
            while (p < text.length() && Character.isDigit(text.charAt(p)))
                p++;
            int row = -1;
            if (p > digitsStart) {
                // Only the first nine digits are parsed, which keeps the long in range. Rows 1 to
                // 65536 are stored from 0, so A10 gives row 9.
                long value = Long.parseLong(text.substring(digitsStart, Math.min(p, digitsStart + 9)));
                if (value < 1 || value > 65536)
                    return null;
                row = (int) value - 1;
            } else if (rowAbs == 1) {
                return null;
            }
            if (col < 0 && row < 0)
                return null;
            if (col < 0 && letters > 0)
                return null;
            // pos moves only when a part is found; every failure leaves it where it was.
            pos = p;
            return new int[]{row, col, rowAbs, colAbs};
        }

        private void function(String name, List<Ptg> out, byte tokenClass) {
            String upper = name.toUpperCase(Locale.ROOT);
            // The name is upper-cased before the registry lookup; a null answer means the function
            // is unknown and fails the formula.
            FunctionMetadata info = FunctionMetadataRegistry.a().b(upper);
            if (info == null)
                throw new IllegalArgumentException("Unknown function " + name);
            // When info.a is negative, the function takes the add-in path: a name token is placed
            // first and counted in count but not as an argument.
            boolean addIn = info.a < 0;
            int count = 0;
            if (addIn) {
                // Without a workbook, a NamePtg(0, 1) stands in the name's place.
                out.add(workbook == null ? new NamePtg(0, 1) : workbook.j.addInName(upper));
                count++;
            }
            if (peek() != ')') {
                while (true) {
                    int argIndex = count - (addIn ? 1 : 0);
                    // Each argument's class comes from its position, not counting the add-in name
                    // token.
                    char cls = info.argClass(argIndex);
                    byte argClass = cls == 'R' ? Ptg.CLASS_REF : cls == 'A' ? Ptg.CLASS_ARRAY : Ptg.CLASS_VALUE;
                    // An empty argument becomes a MissingArgPtg: F(A1,,2) gives A1, missing, 2,
                    // and F(1,) ends with a missing argument. F() has no arguments at all.
                    if (peek() == ',' || peek() == ')') {
                        out.add(MissingArgPtg.a);
                    } else {
                        expression(out, argClass);
                    }
                    count++;
                    if (peek() == ',') {
                        pos++;
                        continue;
                    }
                    break;
                }
            }
            expect(')');
            int args = count - (addIn ? 1 : 0);
            // A negative maxArgs means there is no upper limit.
            if (args < info.minArgs || info.maxArgs >= 0 && args > info.maxArgs)
                throw new IllegalArgumentException("Wrong number of arguments for " + name);
            FuncPtg func;
            if (addIn)
                func = new FuncPtg(FuncPtg.EXTERNAL, count, true);
            else
                func = new FuncPtg(info.a, count, info.variableArgs());
            // A function with a reference result keeps the reference class only when the caller
            // asked for one; an 'A' result gives the array class, and anything else gives the
            // value class.
            func.ptgClass = info.resultClass == 'R' ? (tokenClass == Ptg.CLASS_REF ? Ptg.CLASS_REF : Ptg.CLASS_VALUE)
                    : info.resultClass == 'A' ? Ptg.CLASS_ARRAY : Ptg.CLASS_VALUE;
            out.add(func);
        }
    }
}
