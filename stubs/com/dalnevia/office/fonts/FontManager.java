package com.dalnevia.office.fonts;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the font engine (the sfntly-based font library behind ISfntlyLib, which is not in
 * this build). Every call on the instance fails with UnsupportedOperationException, so a PDF export
 * that embeds a font reports failure instead of writing a broken file.
 */
public final class FontManager {
    private static final ISfntlyLib UNAVAILABLE = (ISfntlyLib) Proxy.newProxyInstance(
            ISfntlyLib.class.getClassLoader(), new Class<?>[]{ISfntlyLib.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    throw new UnsupportedOperationException("The font engine is not available");
                }
            });

    private FontManager() {
    }

    public static ISfntlyLib getInstance() {
        return UNAVAILABLE;
    }
}
