package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.formula.Ptg;

/**
 * The data validations of a sheet. Type codes o(): 0 custom formula, 1 date, 2 decimal, 3 list, 4 any value,
 * 5 text length, 6 time, 7 whole number; operators m(): 0 between, 1 equal, 2 greater, 3 greater or equal,
 * 4 less, 5 less or equal, 6 not between, 7 not equal; error styles j(): 0 information, 1 stop, 2 warning.
 */
public class h {

    /** One validation: its ranges, type, operator, formulas, flags and texts. */
    public static class g {
        public final List<b> ranges = new ArrayList<>();
        public int type;
        public int operator;
        public Ptg[] formula1;
        public Ptg[] formula2;
        public boolean dropDown = true;
        public boolean allowBlank = true;
        public boolean showError = true;
        public int errorStyle = 1;
        public boolean showPrompt = true;
        public String errorTitle;
        public String errorText;
        public String promptTitle;
        public String promptText;

        public int o() {
            return type;
        }

        public int m() {
            return operator;
        }

        public Ptg[] d() {
            return formula1;
        }

        public Ptg[] e() {
            return formula2;
        }

        public boolean r() {
            return dropDown;
        }

        public boolean s() {
            return allowBlank;
        }

        public boolean k() {
            return showError;
        }

        public int j() {
            return errorStyle;
        }

        public boolean l() {
            return showPrompt;
        }

        public String h() {
            return errorTitle;
        }

        public String i() {
            return errorText;
        }

        public String f() {
            return promptTitle;
        }

        public String g() {
            return promptText;
        }

        public int p() {
            return ranges.size();
        }

        public b d(int index) {
            return ranges.get(index);
        }
    }

    public final List<g> validations = new ArrayList<>();
    private g current;

    /** Starts a validation. */
    public void a() {
        current = new g();
    }

    public void a(b range) {
        current.ranges.add(range);
    }

    public void b(int type) {
        current.type = type;
    }

    public void a(int operator) {
        current.operator = operator;
    }

    public void a(Ptg[] formula) {
        current.formula1 = formula;
    }

    public void b(Ptg[] formula) {
        current.formula2 = formula;
    }

    public void b(boolean dropDown) {
        current.dropDown = dropDown;
    }

    public void a(boolean allowBlank) {
        current.allowBlank = allowBlank;
    }

    public void c(boolean showError) {
        current.showError = showError;
    }

    public void c(int errorStyle) {
        current.errorStyle = errorStyle;
    }

    public void a(String errorTitle) {
        current.errorTitle = errorTitle;
    }

    public void b(String errorText) {
        current.errorText = errorText;
    }

    public void d(boolean showPrompt) {
        current.showPrompt = showPrompt;
    }

    public void c(String promptTitle) {
        current.promptTitle = promptTitle;
    }

    public void d(String promptText) {
        current.promptText = promptText;
    }

    /** Ends the validation being built. */
    public void b() {
        if (current != null && !current.ranges.isEmpty())
            validations.add(current);
        current = null;
    }

    /** The number of validations. */
    public int c() {
        return validations.size();
    }

    /** The validation at index. */
    public g d(int index) {
        return validations.get(index);
    }

    /** Drops the validations that no longer hold any cells. */
    public void e() {
        validations.removeIf(v -> v.ranges.isEmpty());
    }
}
