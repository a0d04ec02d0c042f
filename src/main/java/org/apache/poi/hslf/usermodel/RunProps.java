package org.apache.poi.hslf.usermodel;

import org.apache.poi.hslf.model.TextProps;

/**
 * The properties a run states itself: paragraph properties at 0, character properties at 1, and
 * the extra paragraph style of binary files at 2.
 */
public final class RunProps {
    public TextProps[] _props = {new TextProps(), new TextProps(), null};

    RunProps() {
    }

    RunProps(RunProps other) {
        for (int i = 0; i < 3; i++) {
            _props[i] = other._props[i] == null ? null : new TextProps(other._props[i]);
        }
    }

    /** The paragraph properties. */
    public TextProps a() {
        return _props[0];
    }
}
