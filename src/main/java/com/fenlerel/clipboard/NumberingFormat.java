package com.fenlerel.clipboard;

/**
 * Numbered paragraphs as the shared clipboard describes them: a number format (0 decimal,
 * 1 upper roman, 2 lower roman, 3 upper letter, 4 lower letter) and a level text in which "%N"
 * stands for the number of level N, with the scheme's punctuation around it.
 */
final class NumberingFormat
{
    /** What marks a level's number in a level text. */
    static final char LEVEL_PREFIX = '%';

    private NumberingFormat()
    {
    }

    /** The number format of a presentation's numbering scheme. */
    static int getFormat(int scheme)
    {
        switch (scheme)
        {
            case 0: case 8: case 9:
                return 4;
            case 1: case 10: case 11:
                return 3;
            case 4: case 5: case 6:
                return 2;
            case 7: case 14: case 15:
                return 1;
            default:
                return 0;
        }
    }

    /** The level's number (prefix and level) with the scheme's punctuation: "%1.", "(%1)" or "%1)". */
    static String getLevelText(String number, int scheme)
    {
        switch (scheme)
        {
            case 4: case 8: case 10: case 12: case 14:
                return "(" + number + ")";
            case 2: case 5: case 9: case 11: case 15:
                return number + ")";
            case 13:
                return number;
            default:
                return number + ".";
        }
    }

    /** A level text with its number written in the format. */
    static String formatLevelText(String levelText, int number, int format)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < levelText.length(); i++)
        {
            char c = levelText.charAt(i);
            if (c == LEVEL_PREFIX && i + 1 < levelText.length() && Character.isDigit(levelText.charAt(i + 1)))
            {
                out.append(format(number, format));
                i++;
            }
            else
                out.append(c);
        }
        return out.toString();
    }

    private static String format(int number, int format)
    {
        switch (format)
        {
            case 1:
                return roman(number);
            case 2:
                return roman(number).toLowerCase();
            case 3:
                return letters(number);
            case 4:
                return letters(number).toLowerCase();
            default:
                return String.valueOf(number);
        }
    }

    private static String roman(int number)
    {
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] digits = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder out = new StringBuilder();
        int n = Math.max(1, number);
        for (int i = 0; i < values.length; i++)
            while (n >= values[i])
            {
                out.append(digits[i]);
                n -= values[i];
            }
        return out.toString();
    }

    private static String letters(int number)
    {
        int n = Math.max(1, number);
        char letter = (char) ('A' + (n - 1) % 26);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i <= (n - 1) / 26; i++)
            out.append(letter);
        return out.toString();
    }
}
