package com.dalnevia.office;

import android.content.ComponentName;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The modules of the suite. Each editor module is opened through its own EditorLauncher alias
 * ({@link #launcher}, declared in the manifest), runs in a slot activity named
 * {@link #slotBaseName} plus a digit, and shows {@link #fragmentClass}. Recognizer is the alias that
 * picks the module from the file's MIME type or extension.
 */
public enum Component
{
    Recognizer("com.dalnevia.office.RecognizerLauncher", null, null, null, null,
            new String[] {}, new String[] {}),
    Word("com.dalnevia.office.WordLauncher", "com.dalnevia.office.slots.WordSlotActivity",
            "com.fenlerel.office.wordV2.WordEditor", "Word", "word",
            new String[] { "doc", "docx", "docm", "dot", "dotx", "dotm", "odt", "ott", "rtf", "txt", "log" },
            new String[] { "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.template",
                    "application/vnd.ms-word.document.macroEnabled.12",
                    "application/vnd.ms-word.template.macroEnabled.12",
                    "application/vnd.oasis.opendocument.text", "application/vnd.oasis.opendocument.text-template",
                    "application/rtf", "text/rtf", "text/plain" }),
    Excel("com.dalnevia.office.ExcelLauncher", "com.dalnevia.office.slots.ExcelSlotActivity",
            "com.dalnevia.office.excel.ExcelViewer", "Excel", "excel",
            new String[] { "xls", "xlsx", "xlsm", "xlt", "xltx", "xltm", "csv", "ods", "ots" },
            new String[] { "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
                    "application/vnd.ms-excel.sheet.macroEnabled.12",
                    "application/vnd.ms-excel.template.macroEnabled.12",
                    "application/vnd.oasis.opendocument.spreadsheet",
                    "application/vnd.oasis.opendocument.spreadsheet-template",
                    "text/csv", "text/comma-separated-values" }),
    PowerPoint("com.dalnevia.office.PowerPointLauncher", "com.dalnevia.office.slots.PowerPointSlotActivity",
            "com.dalnevia.office.powerpoint.PowerPointViewer", "PowerPoint", "powerpoint",
            new String[] { "ppt", "pptx", "pptm", "pps", "ppsx", "ppsm", "pot", "potx", "potm", "odp", "otp" },
            new String[] { "application/vnd.ms-powerpoint",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                    "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
                    "application/vnd.openxmlformats-officedocument.presentationml.template",
                    "application/vnd.ms-powerpoint.presentation.macroEnabled.12",
                    "application/vnd.oasis.opendocument.presentation",
                    "application/vnd.oasis.opendocument.presentation-template" }),
    Pdf("com.dalnevia.office.PdfLauncher", "com.dalnevia.office.slots.PdfSlotActivity",
            "com.dalnevia.office.pdf.PdfViewer", "PDF", "pdf",
            new String[] { "pdf" },
            new String[] { "application/pdf" }),
    MessageViewer(null, null, null, "MessageViewer", "mail",
            new String[] { "eml" },
            new String[] { "message/rfc822" }),
    Download(null, null, null, null, null, new String[] {}, new String[] {}),
    OfficeFileBrowser("com.dalnevia.office.files.HomeBrowserActivity", null, null, null, null,
            new String[] {}, new String[] {});

    static final String PACKAGE = "com.dalnevia.office";

    /** The manifest entry that opens this module, null for modules without one. */
    public final ComponentName launcher;
    /** Slot activity class name without its digit; null: the plain SlotActivity pool. */
    public final String slotBaseName;
    /** The editor fragment, null while its class is not in the program. */
    public final Class<?> fragmentClass;
    /** Module name in analytics events. */
    public final String flurryComponent;
    /** Module name in cloud recents. */
    public final String cloudComponent;
    /** String resource of an untitled document's name, -1: none. */
    public final int untitledDocName = -1;

    private final Set<String> exts;
    private final Set<String> mimes;

    Component(String launcherClass, String slotBaseName, String fragmentClassName, String flurryComponent,
              String cloudComponent, String[] exts, String[] mimes)
    {
        this.launcher = launcherClass != null ? new ComponentName(PACKAGE, launcherClass) : null;
        this.slotBaseName = slotBaseName;
        this.fragmentClass = findClass(fragmentClassName);
        this.flurryComponent = flurryComponent;
        this.cloudComponent = cloudComponent;
        this.exts = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(exts)));
        this.mimes = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(mimes)));
    }

    private static Class<?> findClass(String name)
    {
        if (name == null)
            return null;
        try {
            return Class.forName(name, false, Component.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public Class<?> getFragment()
    {
        return fragmentClass;
    }

    public int getThemeResId()
    {
        return android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar;
    }

    /** File extensions (lower case, no dot) this module opens. */
    public Set<String> getExts()
    {
        return exts;
    }

    /** The module whose launcher is the given component (class name compared), or null. */
    public static Component getByLauncher(ComponentName name)
    {
        if (name == null)
            return null;
        for (Component c : values())
            if (c.launcher != null && c.launcher.getClassName().equals(name.getClassName()))
                return c;
        return null;
    }

    public static Component getByMime(String mime)
    {
        if (mime == null)
            return null;
        String m = mime.toLowerCase(Locale.ENGLISH);
        for (Component c : values())
            if (c.mimes.contains(m))
                return c;
        return null;
    }

    public static Component getByExt(String ext)
    {
        if (ext == null)
            return null;
        String e = ext.toLowerCase(Locale.ENGLISH);
        if (e.startsWith("."))
            e = e.substring(1);
        for (Component c : values())
            if (c.exts.contains(e))
                return c;
        return null;
    }

    /** True for the extensions of the document modules (Word, Excel, PowerPoint, PDF). */
    public static boolean isOfficeFileFormat(String ext)
    {
        Component c = getByExt(ext);
        return c == Word || c == Excel || c == PowerPoint || c == Pdf;
    }
}
