/*
 * Loads function descriptions from a semicolon-separated resource on the first call of a(). Empty
 * lines and lines starting with # are skipped, and the seven fields of every other line build one
 * FunctionMetadata. Each entry is stored by its name and, when its index is not negative, by index
 * as well. Name lookups upper-case the query, so only names written in upper case in the resource
 * can be found.
 */
package org.apache.poi.hssf.record.formula.b;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The functions the spreadsheet knows, read from functions.txt beside this class.
 */
public final class FunctionMetadataRegistry {
    private static FunctionMetadataRegistry instance;
    private final Map<String, FunctionMetadata> byName = new HashMap<>();
    private final Map<Integer, FunctionMetadata> byIndex = new HashMap<>();

    private FunctionMetadataRegistry() {
        try (InputStream in = FunctionMetadataRegistry.class.getResourceAsStream("functions.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split(";");
                // Field order is index, name, minimum and maximum argument counts, result class
                // (first character only), argument classes and signature. A line with fewer fields
                // or a non-numeric count ends loading with an unchecked exception.
                FunctionMetadata info = new FunctionMetadata(Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4].charAt(0), f[5], f[6]);
                byName.put(info.b, info);
                // Negative indexes stay out of the index map, so a(int) can't find those
                // functions. A later line with the same name or index replaces the earlier entry.
                if (info.a >= 0)
                    byIndex.put(info.a, info);
            }
        } catch (IOException e) {
            // Because instance is still null after this failure, the next call to a() tries the
            // load again.
            throw new IllegalStateException("functions.txt can't be read", e);
        }
    }

    /** The registry. */
    public static synchronized FunctionMetadataRegistry a() {
        // The synchronized check means the resource is read once, even with concurrent first
        // calls.
        if (instance == null)
            instance = new FunctionMetadataRegistry();
        return instance;
    }

    /** The function of the name (any case), or null. */
    public FunctionMetadata b(String name) {
        return name == null ? null : byName.get(name.toUpperCase(java.util.Locale.ROOT));
    }

    /** The function of the BIFF8 index, or null. */
    public FunctionMetadata a(int index) {
        return byIndex.get(index);
    }
}
