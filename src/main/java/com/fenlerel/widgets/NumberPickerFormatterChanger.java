package com.fenlerel.widgets;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The number pickers' whole numbers: shown as they are, with no unit, and stepped by one. The
 * pickers of this app (decimal places, ranks, line widths, font sizes) all ask for this kind.
 */
public class NumberPickerFormatterChanger implements NumberPicker.NumberPickerFormatter, NumberPicker.ValueChanger
{
    /** How a typed value that is not whole becomes one. */
    public enum RoundingOptions
    {
        NONE, CEIL, FLOOR, HALF_UP
    }

    private NumberPickerFormatterChanger()
    {
    }

    /** The formatter of the given kind (all kinds are whole numbers here). */
    public static NumberPickerFormatterChanger getFormatter(int type)
    {
        return new NumberPickerFormatterChanger();
    }

    /** The step of the given kind (all kinds step by one here). */
    public static NumberPicker.ValueChanger createChanger(int type)
    {
        return new NumberPickerFormatterChanger();
    }

    @Override
    public String format(int value, RoundingOptions roundingOptions)
    {
        return format(value);
    }

    @Override
    public String format(int value)
    {
        return String.valueOf(value);
    }

    @Override
    public void refresh()
    {
    }

    @Override
    public String getSuffix2()
    {
        return "";
    }

    /**
     * The number the text shows; a text that is no whole number (with NONE) or no number at all
     * throws NumberFormatException.
     */
    @Override
    public int parse(String text, RoundingOptions roundingOptions)
    {
        BigDecimal value = new BigDecimal(text.trim().replace(',', '.'));
        RoundingMode mode = roundingOptions == RoundingOptions.CEIL ? RoundingMode.CEILING
                : roundingOptions == RoundingOptions.FLOOR ? RoundingMode.FLOOR
                : roundingOptions == RoundingOptions.HALF_UP ? RoundingMode.HALF_UP : RoundingMode.UNNECESSARY;
        try
        {
            return value.setScale(0, mode).intValueExact();
        }
        catch (ArithmeticException e)
        {
            throw new NumberFormatException(text);
        }
    }

    @Override
    public int decrement(int value)
    {
        return value - 1;
    }

    @Override
    public int increment(int value)
    {
        return value + 1;
    }
}
