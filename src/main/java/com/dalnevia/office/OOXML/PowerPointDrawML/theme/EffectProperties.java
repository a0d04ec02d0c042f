package com.dalnevia.office.OOXML.PowerPointDrawML.theme;

import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.ShadowProperties;

/**
 * A DrawingML effect style; the shadow is the effect kept.
 */
public class EffectProperties {
    public ShadowProperties _shadow;
}
