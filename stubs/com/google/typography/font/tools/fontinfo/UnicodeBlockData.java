package com.google.typography.font.tools.fontinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for sfntly's Unicode block list (the library is not served by any registry): the
 * blocks in code point order, numbered from 0, as the Java runtime's Character.UnicodeBlock
 * divides Unicode.
 */
public final class UnicodeBlockData {
    private static List<Character.UnicodeBlock> blocks;
    private static List<Integer> lastCodePoints;

    private UnicodeBlockData() {
    }

    private static synchronized void load() {
        if (blocks != null)
            return;
        blocks = new ArrayList<Character.UnicodeBlock>();
        lastCodePoints = new ArrayList<Integer>();
        Character.UnicodeBlock current = null;
        for (int c = 0; c <= Character.MAX_CODE_POINT; c++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
            if (block != null && block != current) {
                blocks.add(block);
                lastCodePoints.add(c);
            } else if (block != null) {
                lastCodePoints.set(lastCodePoints.size() - 1, c);
            }
            current = block;
        }
    }

    private static String name(Character.UnicodeBlock block) {
        StringBuilder name = new StringBuilder();
        for (String word : block.toString().split("_")) {
            if (name.length() > 0)
                name.append(' ');
            name.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ENGLISH));
        }
        return name.toString();
    }

    /** The name of block number; null past the last block. */
    public static String getBlockName(int number) {
        load();
        return number < blocks.size() ? name(blocks.get(number)) : null;
    }

    /** The last code point of block number; past the last block, one beyond Unicode. */
    public static int getBlockEnd(int number) {
        load();
        return number < lastCodePoints.size() ? lastCodePoints.get(number) : Character.MAX_CODE_POINT + 1;
    }

    /** The name of the block of c; null for a code point in no block. */
    public static String getBlockNameFor(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block != null ? name(block) : null;
    }
}
