/*
 * Maps upper-case font names to FontInfo records and turns them into Android Typeface objects, all
 * through static state shared by every caller. A lookup tries the scanned user fonts (when
 * enabled), then the scanned system fonts, then the bundled allFontsMap, and caches each loaded
 * Typeface by absolute file path. Which bundled map counts as active depends on installed font
 * packages, the premium license and whether a configured fonts path or an index file exists. Name
 * lists, containment checks and deletion all go through that choice. Package-install answers are
 * cached in tri-state ints until resetFontsAppCache clears them, and the download URLs and int
 * values handed out are picked by similar license branches.
 */
package com.dalnevia.office.fonts;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.connect.ConnectEndpoints;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.registration2.SerialNumber2Office;
import com.fenlerel.threads.BackgroundThread;
import com.fenlerel.util.FileUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.settings.FeatureFlags;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.util.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the known font maps and loads typefaces for them.
 */

public class FontsManager {

    /**
     * Null until the first isFontsSupported call, which computes the answer once and keeps it for
     * the life of the process.
     */
    private static Boolean fontsSupported;

    /**
     * Name of a marker file inside the fonts directory: its presence makes hasLocalFontsOverride
     * true, and deleteAllFonts removes it.
     */
    public static String indexFileName = "indexFile";

    /**
     * Plain int values handed out by getFontsPackResId, one for each branch of its package choice.
     */
    public  static int fallbackColor = 8426743;
    public  static int premiumColor  = 9508974;
    public  static int monotypeColor = 9498312;
    public  static int farsiColor    = 9909224;

    /**
     * Built from the application's files directory when the class loads, so AppContext must be
     * ready by then. It is used only when no fonts path is configured.
     */
    public static final String fontsDirPath = AppContext.get().getFilesDir() + "/fonts";

    /**
     * Each URL is the server URL with a file name appended, fixed once at class load.
     * getDownloadUrl and getFontsPackUrl choose among them.
     */
    public static String fonts2ZipUrl           = ConnectEndpoints.getServerUrl() + "/fonts2.zip";
    public static String premiumFontsV1ZipUrl   = ConnectEndpoints.getServerUrl() + "/premium_fonts_v1.zip";
    public static String premiumFontsZipUrl     = ConnectEndpoints.getServerUrl() + "/premium_fonts.zip";
    public static String premiumFarsiFontsZipUrl= ConnectEndpoints.getServerUrl() + "/premium_farsi_fonts.zip";

    /**
     * Set lazily by getFontsDir and then kept, so a change to the configured fonts path after the
     * first call is not picked up.
     */
    private static File fontsDir;

    /**
     * Loaded from the scanners' saved preferences at class load. loadFontEntry,
     * getAvailableFontNames and getAllFontsMap read these lists without rescanning.
     */
    protected static ArrayList<FontInfo> userFonts   = UserFontScanner.getPrefUserFonts();
    protected static ArrayList<FontInfo> systemFonts = SystemFontScanner.getPrefSystemFonts();

    /**
     * Both stamps are taken at class load; hasFontScanChanged compares the scanners' last scan
     * dates against them.
     */
    protected static long userFontsScanTime   = System.currentTimeMillis();
    protected static long systemFontsScanTime = System.currentTimeMillis();

    /**
     * Tri-state caches for the package checks below: 0 means not yet asked, 1 means installed and
     * -1 means not installed.
     */
    private static int fontsV3State;
    private static int fontsV4State;
    private static int cafeBazaarFontsState;
    private static int officeSuiteFontPackageState;

    /**
     * Gates the debug traces in checkFonts and checkFontsMap; while it is false, none are written.
     */
    private static boolean debugLogging = false;


	
	/*===============================================================================================================
     * Handling fonts map
	 *===============================================================================================================*/

    static Map<String, FontInfo> 	officeFontsMap		  = new HashMap<>();
    static Map<String, FontInfo> 	farsiFontsMap     	  = new HashMap<>();
    static Map<String, FontInfo> 	extraFontsMap     	  = new HashMap<>();

    /**
     * Union maps filled at the end of the static block. premiumFontsMap adds officeFontsMap after
     * extraFontsMap, so on a shared key the office entry wins. allFontsMap then lays the Farsi
     * fonts over the premium set.
     */
    static Map<String, FontInfo> 	farsiAndOfficeFontsMap = new HashMap<>();
    static Map<String, FontInfo> 	premiumFontsMap		  = new HashMap<>();
    static Map<String, FontInfo> 	allFontsMap      	  = new HashMap<>();

    /**
     * Every key is the display name upper-cased. This matches the Locale.ENGLISH upper-casing that
     * getTypeface, getFontEntry, loadFontEntry and containsFont apply before looking a name up.
     */
    static
    {
        /* core Office */
        officeFontsMap.put("ARIAL",                        new FontInfo("Arial",                      "arial.ttf",       "arialbd.ttf",       "ariali.ttf",       "arialbi.ttf"));
        officeFontsMap.put("CALIBRI",                      new FontInfo("Calibri",                    "Calibri.ttf",     "Calibrib.ttf",      "Calibrii.ttf",     "Calibriz.ttf"));
        officeFontsMap.put("CAMBRIA",                      new FontInfo("Cambria",                    "cambria.ttf",     "cambriab.ttf",      "cambriai.ttf",     "cambriaz.ttf"));
        officeFontsMap.put("COURIER NEW",                  new FontInfo("Courier New",                "cour.TTF",        "courbd.ttf",        "couri.ttf",        "courbi.ttf"));
        officeFontsMap.put("TIMES NEW ROMAN",              new FontInfo("Times New Roman",            "times.ttf",       "timesbd.ttf",       "timesi.ttf",       "timesbi.ttf"));

        // The symbol fonts are left out when fonts are disabled, and so are missing from every
        // union map built below. This block runs once at class load, so a later change of that
        // setting does not alter the maps.
        if (!AnalyticsTracker.isFontsDisabled()) {
            officeFontsMap.put("WEBDINGS",                     new FontInfo("Webdings",                   "webdings_dh.ttf"));
            officeFontsMap.put("WINGDINGS",                    new FontInfo("Wingdings",                  "wingding.ttf"));
            officeFontsMap.put("WINGDINGS 2",                  new FontInfo("Wingdings 2",                "WINGDNG2.ttf"));
            officeFontsMap.put("WINGDINGS 3",                  new FontInfo("Wingdings 3",                "WINGDNG3.ttf"));
            officeFontsMap.put("SYMBOL",                       new FontInfo("Symbol",                     "symbol.ttf"));
        }

        officeFontsMap.put("CAMBRIA MATH",                 new FontInfo("Cambria Math",               "CambMath.ttf"));

        // Tahoma and Comic Sans MS repeat their first two files in the last two slots, so those
        // slots load the same files again.
        officeFontsMap.put("TAHOMA",                       new FontInfo("Tahoma",                     "tahoma.ttf",      			"tahomabd.ttf",      		"tahoma.ttf",       "tahomabd.ttf"));
        officeFontsMap.put("VERDANA",                      new FontInfo("Verdana",                    "Verdana.TTF",     			"Verdanab.TTF",      		"Verdanai.TTF",     "Verdanaz.TTF"));
        officeFontsMap.put("ARIAL NARROW",                 new FontInfo("Arial Narrow",               "ariel_narrow_wgl.ttf",   "ariel_narrow_wgl_b.ttf",   "ariel_narrow_wgl_i.ttf",   "ariel_narrow_wgl_bi.ttf"));
        officeFontsMap.put("COMIC SANS MS", 			   new FontInfo("Comic Sans MS",              "comic.ttf",     			"comic_b.ttf",         		"comic.ttf",   		"comic_b.ttf"));
        officeFontsMap.put("GEORGIA",                      new FontInfo("Georgia",                    "georgia.ttf",       		"georgia_b.ttf",       		"georgia_i.ttf",    "georgia_z.ttf"));
        officeFontsMap.put("MONOTYPE SORTS",               new FontInfo("Monotype Sorts",             "monotype_sort.ttf"));
        officeFontsMap.put("PALACE SCRIPT MT",             new FontInfo("Palace Script MT",           "palace_script.ttf"));

        /* Farsi fonts */

        farsiFontsMap.put("IRAN",                    		   new FontInfo("Iran",                        "ir.ttf",            	    "ir_b.ttf"));
        farsiFontsMap.put("IRANSANS",                          new FontInfo("IranSans", 		             "ir_sans.ttf",           	 "ir_sans_b.ttf"));
        farsiFontsMap.put("IRANSANS ULTRALIGHT",               new FontInfo("IranSans UltraLight",         "ir_sans_ulight.ttf"));
        farsiFontsMap.put("IRANSANS LIGHT",                    new FontInfo("IranSans Light",               "ir_sans_light.ttf"));
        farsiFontsMap.put("IRANSANS MEDIUM",                   new FontInfo("IranSans Medium",              "ir_sans_medium.ttf"));
        farsiFontsMap.put("IRANSEMIBOLD",                      new FontInfo("IranSemiBold",                 "ir_sb.ttf"));
        farsiFontsMap.put("IRANBLACK",                         new FontInfo("IranBlack",                    "ir_bl.ttf"));
        farsiFontsMap.put("IRAN ROUNDED",                      new FontInfo("Iran Rounded",                "ir_rounded.ttf"));
        farsiFontsMap.put("IRAN KHARAZMI",                     new FontInfo("Iran Kharazmi",               "ir_kharazmi.ttf"));
        farsiFontsMap.put("IRANSHARP",                         new FontInfo("IranSharp",                    "ir_sharp.ttf"));
        farsiFontsMap.put("IRANSHARPMOBILE",                   new FontInfo("IranSharpMobile",              "ir_sharp_m.ttf"));
        farsiFontsMap.put("IRANSHARP_PRINTINGSIZE",            new FontInfo("IranSharp_PrintingSize",      "ir_sharp_printsize.ttf"));

        // Copied only after both source maps are complete. The Farsi entries go in second, so they
        // would replace an office entry with the same key; none of the keys listed here overlap.
        farsiAndOfficeFontsMap.putAll(officeFontsMap);
        farsiAndOfficeFontsMap.putAll(farsiFontsMap);

        /* extra fonts */

        extraFontsMap.put("A BEBEDERA", new  FontInfo("A Bebedera", "A Bebedera.ttf"));
        extraFontsMap.put("ACKERMANN", new FontInfo("Ackermann", "Ackermann.otf"));
        extraFontsMap.put("ALEX BRUSH", new FontInfo("Alex Brush", "AlexBrush.otf"));
        extraFontsMap.put("ALFPHABET", new FontInfo("Alfphabet", "Alfphabet.ttf"));
        extraFontsMap.put("AMBROSIA", new FontInfo("Ambrosia", "Ambrosia.otf"));
        extraFontsMap.put("AMBUREGUL", new FontInfo("Amburegul", "Amburegul.otf"));
        extraFontsMap.put("ANKE", new FontInfo("Anke", "Anke.otf"));
        extraFontsMap.put("ARCHICOCO", new FontInfo("Archicoco", "Archicoco.ttf"));
        extraFontsMap.put("ARTAXERXES", new FontInfo("Artaxerxes", "Artaxerxes.ttf"));
        extraFontsMap.put("BANANA BRICK", new FontInfo("Banana Brick", "Banana Brick.ttf"));
        extraFontsMap.put("BEON", new FontInfo("Beon", "Beon.otf"));
        extraFontsMap.put("BILBO", new FontInfo("Bilbo", "Bilbo.otf"));
        extraFontsMap.put("BINZ", new FontInfo("Binz", "Binz.ttf"));
        extraFontsMap.put("BRIVIDO", new FontInfo("Brivido", "Brivido.ttf"));
        extraFontsMap.put("BRUSH LETTERING ONE", new FontInfo("Brush Lettering One", "Brush Lettering One.ttf"));
        extraFontsMap.put("CERTEGE", new FontInfo("Certege", "Certege.ttf"));
        extraFontsMap.put("CLEMENT FIVE", new FontInfo("Clement Five", "ClementFive.ttf"));
        extraFontsMap.put("COMIC RELIEF", new FontInfo("Comic Relief", "ComicRelief.ttf"));
        extraFontsMap.put("ROZEL", new FontInfo("Rozel", "Cut-cut.otf"));
        extraFontsMap.put("DANCING SCRIPT", new FontInfo("Dancing Script", "Dancing Script.ttf"));
        extraFontsMap.put("DIDACT GOTHIC", new FontInfo("Didact Gothic", "DidactGothic.ttf"));
        extraFontsMap.put("DOTRICE", new FontInfo("Dotrice", "Dotrice.otf"));
        extraFontsMap.put("DOUAR", new FontInfo("Douar", "DouarOutline.ttf"));
        extraFontsMap.put("DYNALIGHT", new FontInfo("Dynalight", "Dynalight.otf"));
        extraFontsMap.put("EFFECTSEIGHTY", new FontInfo("EffectsEighty", "EffectsEighty.ttf"));
        extraFontsMap.put("GABRIOLA", new FontInfo("Gabriola", "Gabriola.ttf"));
        extraFontsMap.put("GAMALIEL", new FontInfo("Gamaliel", "Gamaliel.otf"));
        extraFontsMap.put("GARAMOND", new FontInfo("Garamond", "Garamond.ttf"));
        extraFontsMap.put("GOOGILY", new FontInfo("Googily", "Googily.otf"));
        extraFontsMap.put("H0BBY OF NIGHT", new FontInfo("H0bby of night", "Hobby-of-night.ttf"));
        extraFontsMap.put("IMPACT", new FontInfo("Impact", "Impact.ttf"));
        extraFontsMap.put("KIRIFONT", new FontInfo("KiriFont", "KiriFont.ttf"));
        extraFontsMap.put("KNOTS", new FontInfo("Knots", "Knots.otf"));
        extraFontsMap.put("LATO", new FontInfo("Lato", "Lato Regular.ttf"));
        extraFontsMap.put("LAVOIR", new FontInfo("Lavoir", "Lavoir.otf"));
        extraFontsMap.put("LIBERTINAGE", new FontInfo("Libertinage", "Libertinage.ttf"));
        extraFontsMap.put("LOGISOSO", new FontInfo("Logisoso", "Logisoso.ttf"));
        extraFontsMap.put("LUCIDA CONSOLE", new FontInfo("Lucida Console", "Lucon.otf"));
        extraFontsMap.put("MICROSOFT SANS SERIF", new FontInfo("Microsoft Sans Serif", "Micross.ttf"));
        extraFontsMap.put("OLD STANDARD TT", new FontInfo("Old Standard TT", "Old Standart.ttf"));
        extraFontsMap.put("OPEN SANS", new FontInfo("Open Sans", "Open Sans.ttf"));
        extraFontsMap.put("ORBIT RACER", new FontInfo("Orbit Racer", "Orbitracer.otf"));
        extraFontsMap.put("PACAYA", new FontInfo("Pacaya", "Pacaya.otf"));
        extraFontsMap.put("PONYO", new FontInfo("Ponyo", "Ponyo.otf"));
        extraFontsMap.put("POTION", new FontInfo("Potion", "Potion.ttf"));
        extraFontsMap.put("QWARSSANS", new FontInfo("QwarsSans", "QwarsSans.ttf"));
        extraFontsMap.put("RAILWAY", new FontInfo("Railway", "Railway.otf"));
        extraFontsMap.put("SANTABARBARASTREETS", new FontInfo("SantaBarbaraStreets", "Santa Barbara Streets.otf"));
        extraFontsMap.put("STRATO", new FontInfo("Strato", "Strato.ttf"));
        extraFontsMap.put("SYLFAEN", new FontInfo("Sylfaen", "Sylfaen.ttf"));
        extraFontsMap.put("TIMES", new FontInfo("Times", "Times Gothic.ttf"));
        extraFontsMap.put("TITR", new FontInfo("Titr", "Titr.ttf"));
        extraFontsMap.put("TOSCUCHET CM", new FontInfo("Toscuchet CM", "Toscuchet.otf"));
        extraFontsMap.put("UNIQUE", new FontInfo("Unique", "Unique.ttf"));
        extraFontsMap.put("ACROSCRIPT", new FontInfo("acroscript", "Acroscript.otf"));
        extraFontsMap.put("CRIMSON", new FontInfo("Crimson", "Crimson.otf"));
        extraFontsMap.put("INTERVAL", new FontInfo("Interval", "Interval.otf"));
        extraFontsMap.put("WACHINANGA", new FontInfo("Wachinanga", "Wachinanga.ttf"));
        extraFontsMap.put("KLAUDIA", new FontInfo("Klaudia", "Klaudia.ttf"));
        extraFontsMap.put("MODERN ANTIQUA", new FontInfo("Modern Antiqua", "ModernAntiqua.ttf"));

        premiumFontsMap.putAll(extraFontsMap);
        premiumFontsMap.putAll(officeFontsMap);

        allFontsMap.putAll(premiumFontsMap);

        // allFontsMap therefore holds every bundled font regardless of license, and loadFontEntry
        // searches it rather than the active map.
        allFontsMap.putAll(farsiFontsMap);
    }

	
	
	/*===============================================================================================================
     * All purpose
	 *===============================================================================================================*/

    public static boolean isFontsSupported() {
        // The first answer is cached, so the fonts-disabled flag is read only once per process.
        if (FontsManager.fontsSupported == null) {
            FontsManager.fontsSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) && !AnalyticsTracker.isFontsDisabled();
        }

        return FontsManager.fontsSupported;
    }

    // returns the configured fonts path if there is one, else the internal fonts path

    public static File getFontsDir() {
        if (fontsDir == null) {

            // A configured path takes precedence over the internal files-directory path.
            String path = FeatureFlags.getFontsPath();

            if (path == null)
            {
                path = FontsManager.fontsDirPath;
            }

            fontsDir = new File(path);
        }

        // Checked on every call, not only the first, so the directory is created again if it has
        // gone away since.
        if (!fontsDir.exists()) {
            fontsDir.mkdirs();
        }

        return fontsDir;
    }



	 /*===============================================================================================================
     * Handling Typeface data
	 *===============================================================================================================*/

    public final static class TypefaceEntry {

        public Typeface typeface;
        public String   filePath;

        public TypefaceEntry(Typeface tf, File f) {
            this.typeface = tf;
            // A null file is accepted and leaves filePath null.
            this.filePath = (f == null) ? null : f.getPath();
        }
    }

    /**
     * Filled only by loadFontEntry, and only with successful loads. A failed load is not stored,
     * so the same missing file is tried again on each lookup; clearTypefaceCache is the only place
     * here that empties the map.
     */
    static Map<String, TypefaceEntry> typefaceCache = new HashMap<>(); // font file path -> TypefaceEntry

    // clears the file path to typeface map

    public static void clearTypefaceCache() {

        typefaceCache.clear();
    }

    /**
     * Returns just the Typeface from getFontEntry, or null for a null name or a font that cannot
     * be found or loaded. The name is upper-cased here and again further down, which has no effect
     * after the first time.
     */
    public static Typeface getTypeface(String name, int flags) {

        if (name != null) {

            // fonts are looked up by upper-case name
            name = name.toUpperCase(Locale.ENGLISH);

            TypefaceEntry entry = getFontEntry(name, flags);

            return (entry != null) ? entry.typeface : null;
        }

        return null;
    }
	
	/*
	 * Returns the TypefaceEntry for a font name, or null if it can't be found or loaded.
	 */
	
	public static TypefaceEntry getFontEntry(String name, int flags) {

		if (name == null)
			return null;

        // fonts are looked up by upper-case name
        name = name.toUpperCase(Locale.ENGLISH);

        TypefaceEntry entry = loadFontEntry(name, flags);

        return entry;
	}

	/*
	 * Returns the map with the active fonts:
	 * -> the farsiAndOfficeFontsMap if the farsi fonts app is installed
	 * -> the premiumFontsMap for premium users or installed fonts apps, if local fonts are present
	 * -> the officeFontsMap, otherwise
	 */
	private static Map<String, FontInfo> getActiveFontMap()
	{
        Map<String, FontInfo> activeMap = null;

        // The Farsi package check comes first, so it decides even for a premium user. The premium
        // branch needs full premium, because limited premium falls through to the office map.
        if (FontsManager.isCafeBazaarFontsInstalled()) {
            activeMap = FontsManager.farsiAndOfficeFontsMap;
        } else if ((PremiumManager.getInstance().isPremium() && !PremiumManager.getInstance().isLimitedPremium())
                || FontsManager.isAnyFontsAppInstalled()) {

            // Premium or a fonts app alone is not enough: without a configured path or an index
            // file, the office map stays active.
            if (hasLocalFontsOverride()) {
                activeMap = premiumFontsMap;
            } else {
                activeMap = officeFontsMap;
            }
        } else
        {
            activeMap = officeFontsMap;
        }

		return activeMap;
	}

    /**
     * Checks only the active bundled map, not user or system fonts, so it can return false for a
     * name that getTypeface would still load.
     */
    public static boolean containsFont(String name) {
        if (name == null)
            return false;

        String lName = name.toUpperCase(Locale.ENGLISH);
        Map<String, FontInfo> fontMap = getActiveFontMap();
        return fontMap != null && fontMap.containsKey(lName);
    }


    /**
     * Resolves the name in a fixed order: user fonts if enabled, then system fonts, then
     * allFontsMap if built-in fonts are enabled. So a user font shadows a system or bundled font
     * of the same upper-case name.
     */
    private static TypefaceEntry loadFontEntry(String name, int flags) {
        if (name == null) {
            return null;
        }

        name = name.toUpperCase(Locale.ENGLISH);

        FontInfo font = null;

        // user fonts

        if (FontsBizLogic.isUserFontsEnabled()) {
            font = findFontByName(name, userFonts);
        }

        // system fonts

        if (font == null) { // didn't find user font, maybe system
            // System fonts are searched with no enabling flag, unlike user and bundled fonts.
            font = findFontByName(name, systemFonts);
        }

        // try bundled fonts

        if (font == null && FontsBizLogic.isBuiltInFontsEnabled()) {
            if (FontsManager.allFontsMap != null) {
                font = FontsManager.allFontsMap.get(name);
            }
        }

        // load typeface

        if (font != null) {
            // flags selects which of the font's files to load, so each style of one font gets its
            // own cache entry keyed by that file's absolute path.
            File f = font.getFontFile(flags);

            TypefaceEntry entry = typefaceCache.get(f.getAbsolutePath());

            if (entry == null) {

                Typeface tf = null;

                if (f != null && f.exists()) {

                    try {
                        // Any Throwable from creating the typeface is printed and swallowed,
                        // leaving tf null so that the method returns null.
                        tf = VersionCompatibilityUtils.get().createTypefaceFromFile(f);

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }

                if (tf == null) {
                    return null;

                } else {

                    // Only a successful load reaches the cache; later lookups of the same file
                    // return this same entry object.
                    entry = new TypefaceEntry(tf, f);

                    typefaceCache.put(
                            f.getAbsolutePath(),
                            entry
                    );
                }
            }

            return entry;
        }

        return null;
    }

    /**
     * Linear scan that returns the first match in list order. Each stored name is upper-cased for
     * the comparison, so the caller must pass an upper-case name; for example, a stored "Arial"
     * matches the query "ARIAL".
     */
    private static FontInfo findFontByName(String 			name,
                                    List<FontInfo> 	fonts) {

        if (fonts != null) {
            final int sz = fonts.size();

            for (int i = 0; i < sz; ++i) {
                FontInfo font = fonts.get(i);

                // names are compared in upper case
                if (font._name.toUpperCase(Locale.ENGLISH).equals(name))
                    return font;
            }
        }

        return null;
    }

    /**
     * Receives the result of checkFontsAsync. It is called either on a background thread or
     * synchronously on the caller's thread, depending on the branch taken.
     */
    public interface FontsCheckCallback {
        void onFontsChecked(boolean fontsAvailable);
    }

    /**
     * Chooses the map to verify by license. Without premium, the Farsi package is tried first;
     * premium or any fonts app then checks the full premium map. When no branch applies, it
     * returns false without touching the file system.
     */
    public static boolean checkFonts() {
        if(debugLogging)
            AppLogger.log(Log.DEBUG,"Bug 18763",  "SerialNumber License is Premium: " + PremiumManager.getCurrent().isPremium());
        if(!PremiumManager.getCurrent().isPremium() && isCafeBazaarFontsInstalled()) {
            if(debugLogging)
                AppLogger.log(Log.DEBUG,"Bug 18763",  "checkFonts: Farsi");
            return checkFarsiFonts();
        }
        // any premium fonts: premium enabled or any fonts app installed
        else if(PremiumManager.getCurrent().isPremium() || isAnyFontsAppInstalled()) {
            if(debugLogging)
                AppLogger.log(Log.DEBUG,"Bug 18763",  "checkFonts: Premium");
            return checkPremiumFonts();
        }else if(isMonotypeFontsInstalled()){
            if(debugLogging)
                AppLogger.log(Log.DEBUG,"Bug 18763",  "checkFonts: Promote Monotype");
            getFontsDir();
            return checkFontsMap(officeFontsMap);
        }
        return false;
    }

    /**
     * The file checks run on a BackgroundThread, and the callback fires on that thread. When
     * neither premium nor any fonts app is present, it answers false at once on the calling
     * thread. A null callback means no result is delivered.
     */
    public static void checkFontsAsync(final FontsCheckCallback callback) {
        // farsi fonts:
        if (!PremiumManager.getCurrent().isPremium() && isCafeBazaarFontsInstalled()) {
            final Runnable checkFarsiFontsRunnable = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFontsChecked(checkFarsiFonts());
                    }
                }
            };
            new BackgroundThread(checkFarsiFontsRunnable).start();
        } // default fonts - not available, no thread needed
        else if (!PremiumManager.getCurrent().isPremium() && !isAnyFontsAppInstalled()) {
            if (callback != null) {
                callback.onFontsChecked(false);
            }
        } // any premium fonts: premium enabled or any fonts app installed
        else {
            final Runnable checkPremiumFontsRunnable = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFontsChecked(checkPremiumFonts());
                    }
                }
            };
            new BackgroundThread(checkPremiumFontsRunnable).start();
        }
    }

    /**
     * Calls getFontsDir first so the fonts directory has been resolved and created before any file
     * is tested.
     */
    public static boolean checkPremiumFonts() {
        getFontsDir();
        return checkFontsMap(premiumFontsMap);
    }

    private static boolean checkFarsiFonts() {
        getFontsDir();
        return checkFontsMap(farsiAndOfficeFontsMap);
    }

    /**
     * Returns true only when every font in the map has an existing file for each flag value from 0
     * to 3. The first missing file returns false, and an empty map gives true.
     */
    private static boolean checkFontsMap(Map<String, FontInfo> fontsMap) {
        // Check to see if there are fonts we're expecting to be there
        for (FontInfo font : fontsMap.values()) {

            if(debugLogging) {
                if (font == null)
                    AppLogger.log(Log.DEBUG, "Bug 18763", "checkFontsMap: font==null");
                else AppLogger.log(Log.DEBUG, "Bug 18763", "checkFontsMap: font==not null");
            }

            // Uses the same four flag values that deleteFontFiles deletes, so a map passes this
            // check only if none of those files are absent.
            for (int j = 0; j < 4; ++j) {

                File fontFile = font.getFontFile(j);

                if(debugLogging)
                    AppLogger.log(Log.DEBUG,"Bug 18763",  "fontFileName["+ Integer.toString(j) + "] = " + font.getFontFile(j));

                if (!fontFile.exists()) {
                    if(debugLogging)
                        AppLogger.log(Log.DEBUG,"Bug 18763",  "Exist: false");
                    return false;
                }else if(debugLogging)
                    AppLogger.log(Log.DEBUG,"Bug 18763",  "Exist: true");

            }
        }
        return true;
    }

    /**
     * Whether the free office fonts (fonts2.zip) are still to be downloaded: some of them are
     * missing and a server to download from is configured.
     */
    public static boolean needsDownload() {
        // An empty server URL short-circuits to false, so no local file check is made.
        return !android.text.TextUtils.isEmpty(ConnectEndpoints.getServerUrl()) && !checkFontsMap(officeFontsMap);
    }

    /**
     * The fonts package already on the device (the fonts app's expansion file), to be unpacked
     * without a download; null when there is none.
     */
    public static File getFontsZipFile() {
        File zip = getFontsPackageDir();
        return zip != null && zip.isFile() ? zip : null;
    }

    /**
     * The package to download: the premium fonts with a subscription, else the free office fonts.
     */
    public static String getDownloadUrl(boolean isSubscription) {
        return isSubscription ? premiumFontsZipUrl : fonts2ZipUrl;
    }

    /**
     * The package's size in bytes, for the download's progress; -1 as it is not known before.
     */
    public static long getDownloadSize(boolean isSubscription) {
        return -1L;
    }

    public static File getFontsPackageDir() {
        return FileUtils.findObbFile("com. .fonts", "3", "main");
    }

    /**
     * Short-circuits in order, so once one check succeeds the later package checks are neither
     * made nor cached.
     */
    public static boolean isAnyFontsAppInstalled() {
        return isFontsAppInstalledV3()
                || isFontsAppInstalledV4()
                || isOfficeSuiteFontPackageInstalled()
                || PremiumManager.getCurrent().hasFontsAddOn();
    }

    public static boolean isFontsAppInstalledV3() {
        // The package query runs only on the first call. The answer is kept until
        // resetFontsAppCache, so a package installed later is not seen before a reset.
        if (fontsV3State == 0) {
            fontsV3State = DialogUtils.isPackageInstalled("com.fenlerel.fonts") ? 1 : -1;
        }
        return fontsV3State > 0;
    }

    public static boolean isFontsAppInstalledV4() {
        if (fontsV4State == 0) {
            fontsV4State = DialogUtils.isPackageInstalled("com.fenlerel.fontsv4") ? 1 : -1;
        }
        return fontsV4State > 0;
    }

    public static boolean isCafeBazaarFontsInstalled() {
        if (cafeBazaarFontsState == 0) {
            cafeBazaarFontsState = DialogUtils.isPackageInstalled("com.fenlerel.fonts.cafebazaar") ? 1 : -1;
        }
        return cafeBazaarFontsState > 0;
    }

    public static boolean isOfficeSuiteFontPackageInstalled() {
        if (officeSuiteFontPackageState == 0) {
            officeSuiteFontPackageState = DialogUtils.isPackageInstalled("com.mobiroo.n.mobilesystemsinc.officesuitefontpackage") ? 1 : -1;
        }
        return officeSuiteFontPackageState > 0;
    }

    /**
     * Puts all four cached states back to "not yet asked", so the next check of each package
     * queries again.
     */
    public static void resetFontsAppCache() {
        fontsV3State = fontsV4State = cafeBazaarFontsState = officeSuiteFontPackageState = 0;
    }

    /**
     * Records the start event first, then opens the link only when one is configured; with no
     * link, nothing is opened.
     */
    public static void startFontsPurchase(Activity act) {
        StatManager.trackEvent(null, null, "start_buy");
        String link = AnalyticsTracker.getFontsPackMarketLink();
        if (link != null) {
            DialogUtils.openMarket(act, act.getString(R.string.fonts_pack_app_title), link, StatManager.getReferrer());
        }
    }

    /**
     * Returns one of the four int fields, using the same branch order as getFontsPackUrl. A true
     * fallback skips the Farsi branch and always gives premiumColor.
     */
    public static int getFontsPackResId(boolean fallback) {
        if (!fallback && FontsManager.isCafeBazaarFontsInstalled()) {
            return FontsManager.farsiColor;
        } else if (fallback || FontsManager.isAnyFontsAppInstalled()) {
            return FontsManager.premiumColor;
        } else {
            return FontsManager.isMonotypeFontsInstalled() ? FontsManager.monotypeColor : FontsManager.fallbackColor;
        }
    }

    /**
     * When fallBack is true, the result is always premiumFontsV1ZipUrl. Otherwise the Farsi
     * package, then any fonts app, then the last branch decide.
     */
    public static String getFontsPackUrl(boolean fallBack) {
        if (!fallBack && FontsManager.isCafeBazaarFontsInstalled()) {
            return FontsManager.premiumFarsiFontsZipUrl;
        } else if (fallBack || FontsManager.isAnyFontsAppInstalled()) {
            return FontsManager.premiumFontsV1ZipUrl;
        } else {
            return FontsManager.isMonotypeFontsInstalled() ? FontsManager.premiumFontsZipUrl : FontsManager.fonts2ZipUrl;
        }
    }

    /**
     * Merges the active bundled map's display names with user font names (when enabled) and system
     * font names through a HashSet. Duplicates collapse only on exact case: "Arial" from the map
     * and "Arial" from a system font appear once, but "ARIAL" would appear as a second entry. The
     * returned list has no set order.
     */
    public static ArrayList<String> getAvailableFontNames() {
        Map<String, FontInfo> activeMap = getActiveFontMap();
        ArrayList<String> fontNames = null;
        if (activeMap != null && !activeMap.isEmpty()) {
            fontNames = new ArrayList<>();
            for (Map.Entry<String, FontInfo> e : activeMap.entrySet()) {
                if (e != null) {
                    FontInfo fi = e.getValue();
                    if (fi != null) {
                        fontNames.add(fi._name);
                    }
                }
            }
        }
        // An empty or null active map still yields a list, so user and system names are returned
        // even with no bundled fonts.
        ArrayList<String> activeNames = fontNames == null ? new ArrayList<String>() : fontNames;
        Set<String> fontNamesSet = new HashSet<>(activeNames);
        if (FontsBizLogic.isUserFontsEnabled()) {
            if (userFonts != null) {
                for (FontInfo ui : userFonts) {
                    fontNamesSet.add(ui._name);
                }
            }
        }
        if (systemFonts != null) {
            for (FontInfo si : systemFonts) {
                fontNamesSet.add(si._name);
            }
        }

        return new ArrayList<>(fontNamesSet);
    }

    /**
     * True when any one of four things holds: the fonts add-on feature, a fonts app, the Farsi
     * package or isMonotypeFontsInstalled. It is false only when all four are absent.
     */
    public static boolean hasFontsLicense() {
        return !SerialNumber2Office.premiumHasFeature(FeaturesCheck.FONTS_ADD_ON) && !isAnyFontsAppInstalled() && !isCafeBazaarFontsInstalled() && !FontsManager.isMonotypeFontsInstalled() ? false : true;
    }

    /**
     * && binds tighter than ||, so a forced promo on a promo device shows regardless of the
     * license and of the enabled and disabled flags.
     */
    public static boolean shouldShowFontsPromo() {
        return !hasFontsLicense() && AnalyticsTracker.isFontsPromoEnabled() && !AnalyticsTracker.isFontsDisabled() || AnalyticsTracker.isFontsPromoForced() && VersionCompatibilityUtils.isFontsPromoDevice();
    }

    /**
     * True for a fonts license whose fonts are not present as a local override, meaning no
     * configured path and no index file.
     */
    public static boolean isFontsLicensedNotLocal() {
        return hasFontsLicense() && !hasLocalFontsOverride();
    }

    private static boolean isMonotypeFontsInstalled() {
        PremiumManager.getInstance().isLimitedPremium();
        return false;
    }

    /**
     * A configured fonts path counts even without an index file; otherwise the index file in the
     * fonts directory decides. Calling getFontsDir also creates that directory.
     */
    public static boolean hasLocalFontsOverride() {
        return FeatureFlags.getFontsPath() != null || new File(getFontsDir(), indexFileName).exists();
    }

    /**
     * Deletes the files in all four slots of each font, skipping any that are absent. A null
     * collection does nothing.
     */
    public static void deleteFontFiles(Collection<FontInfo> fonts) {
        if (fonts == null)
            return;

        for (FontInfo f : fonts) {
            deleteFile(f.getFontFile(0));
            deleteFile(f.getFontFile(1));
            deleteFile(f.getFontFile(2));
            deleteFile(f.getFontFile(3));
        }
    }

    /**
     * Removes only the active map's files, not those of other bundled maps or of user and system
     * fonts. The index file is deleted last because removing it first could switch the active map
     * from premiumFontsMap to officeFontsMap and leave the extra fonts' files behind.
     */
    public static void deleteAllFonts() {
        FontsManager.deleteFontFiles(FontsManager.getActiveFontMap().values());

        // delete the fonts index file
         new File(FontsManager.getFontsDir(), FontsManager.indexFileName).delete();
    }

    private static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Copies the active map so the static map is not changed, then adds user fonts and then system
     * fonts. A system font therefore replaces a user or bundled entry with the same key, which is
     * the reverse of loadFontEntry's order. User fonts are added here whether or not user fonts
     * are enabled.
     */
    protected static Map<String, FontInfo> getAllFontsMap() {
        Map<String, FontInfo> all = new HashMap<String, FontInfo>(getActiveFontMap());

        for (FontInfo f : userFonts) {
            all.put(f._name.toUpperCase(), f);
        }

        for (FontInfo f : systemFonts) {
            all.put(f._name.toUpperCase(), f);
        }

        return all;
    }

    /**
     * True once either scanner reports a scan date later than the stamp stored at class load.
     */
    public static boolean hasFontScanChanged() {

        return    UserFontScanner.getLastScanDate() > userFontsScanTime
                || SystemFontScanner.getLastScanDate() > systemFontsScanTime;
    }

}
