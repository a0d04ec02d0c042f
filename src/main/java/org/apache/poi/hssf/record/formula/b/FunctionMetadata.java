package org.apache.poi.hssf.record.formula.b;

/**
 * What is known of one spreadsheet function: its BIFF8 index (-1 for functions that BIFF8 stores as
 * add-in names), its name, its argument list as shown to the user, its argument counts and classes.
 */
public final class FunctionMetadata {
    public final int a;
    public final String b;
    public final String c;
    public final int minArgs;
    /** -1: any number. */
    public final int maxArgs;
    public final char resultClass;
    private final String argClasses;

    FunctionMetadata(int index, String name, int minArgs, int maxArgs, char resultClass, String argClasses, String signature) {
        this.a = index;
        this.b = name;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.resultClass = resultClass;
        this.argClasses = argClasses;
        this.c = signature;
    }

    /** The class (R, V or A) of the argument at index. */
    public char argClass(int index) {
        return argClasses.charAt(Math.min(index, argClasses.length() - 1));
    }

    /** Whether calls are stored with their argument count (a variable number of arguments). */
    public boolean variableArgs() {
        return minArgs != maxArgs;
    }
}
