package com.g.a.a.a.a.a;

/**
 * Stand-in for the desugaring runtime's throwable helper, reached under its scrambled name: prints
 * the stack trace (as ThrowableExtension.printStackTrace does).
 */
public final class a_2 {
    private a_2() {
    }

    public static void a(Throwable t) {
        if (t != null)
            t.printStackTrace();
    }
}
