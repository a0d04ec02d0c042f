package com.dalnevia.office.pdfExport;

import android.graphics.Shader;

/**
 * Shaders that PdfCanvas paints as PDF patterns instead of colours.
 */
public final class PdfShaders {
    private PdfShaders() {
    }

    /** Paints with the pattern object patternRef of the PDF being written. */
    public static class PatternShader extends Shader {
        private final int patternRef;

        public PatternShader(int patternRef) {
            this.patternRef = patternRef;
        }

        public int getPatternRef() {
            return patternRef;
        }
    }
}
