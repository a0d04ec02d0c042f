/*
 * Finds the dictionaries installed on the device and looks up the stored default.
 * enumerateDictionaries first asks each package that receives the enumeration action for a content
 * provider and reads its rows. It then sends the same action as an ordered broadcast, whose final
 * receiver merges in the lists carried in the result extras. The caller gets the list only through
 * DictionaryListener, and gets null when nothing was found. The default is read from a private
 * SharedPreferences file and matched by package and id.
 */
package com.dalnevia.office.msdict;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.fenlerel.android.AppContext;
import com.dalnevia.android.ui.UiUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class DictionaryConfiguration
{
    private DictionaryConfiguration() { }
    
    /**
     * Identity is the package, name and id together; ordering and toString use the name alone,
     * which the constructor asserts is non-null.
     */
    public static class DictionaryDescriptor implements Serializable, Comparable
    {
        private static final long serialVersionUID = 5125127199616671827L;

        //don't change names and types - they are serialized
        public String _name;
        public final String _id;
        public final String _package;
        /**
         * Zero means no icon resource, and DictionaryAdapter then shows the package's application
         * icon.
         */
        public final int _iconId;
        
        public DictionaryDescriptor(final String pkg, final String id, final String name)
        {
            this(pkg, id, name, 0);
        }
        
        public DictionaryDescriptor(final String pkg, final String id, final String name, int iconId)
        {
            assert name != null;
            this._package = pkg;
            this._id = id;
            this._name = name;
            this._iconId = iconId;
        }
        
        public boolean equals(final Object obj)
        {
            if (obj instanceof DictionaryDescriptor)
            {
                final DictionaryDescriptor dd = (DictionaryDescriptor)obj;
                // A null field matches only a null field; for example, two descriptors with null
                // packages and the same name and id are equal.
                return DictionaryDescriptor.equalsNullable(this._package, dd._package) &&
                    DictionaryDescriptor.equalsNullable(this._name, dd._name) &&
                    DictionaryDescriptor.equalsNullable(this._id, dd._id);
            }
            return false;
        }
        
        private static boolean equalsNullable(final Object o1, final Object o2)
        {
            return o1 == o2 || o1 != null && o1.equals(o2);
        }
        
        @Override
        public String toString()
        {
            return this._name;
        }

        @Override
        @SuppressWarnings("all")
        public int compareTo(final Object another)
        {
            // Anything that is not a DictionaryDescriptor throws ClassCastException; names use
            // String order, so case matters.
            final DictionaryDescriptor that = (DictionaryDescriptor)another;
            assert that != null;
            return this._name.compareTo(that._name);
        }
    }

    public static interface DictionaryListener
    {
        void onDictionariesFound(final ArrayList<DictionaryDescriptor> ds);
    }

    public static void enumerateDictionaries(final DictionaryListener listener)
    {
        assert listener != null;
        
        final Intent dictLookupIntent = new Intent("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS");
        
        final ArrayList<DictionaryDescriptor> dicts = new ArrayList<DictionaryDescriptor>();
        
        //enumerate all content providers for enumeration
        try
        {
            // Each receiving package is expected to expose the authority
            // <package>.DictionaryEnumerationProvider, whose rows hold id, name and package in
            // columns 0 to 2.
            final List<ResolveInfo> list = AppContext.get().getPackageManager().queryBroadcastReceivers(dictLookupIntent, 0);
            for (final ResolveInfo ri : list)
            {        
                final String dictPackage = ri.activityInfo.packageName; 
                final String uri = "content://" + dictPackage + "." + "DictionaryEnumerationProvider";
                final Cursor dicAccess = AppContext.get().getContentResolver().query(Uri.parse(uri), null, null, null, null);
                // A package without such a provider yields a null cursor and is skipped.
                if (dicAccess != null)
                {
                    try
                    {
                        if (dicAccess.moveToFirst())
                        {
                            do
                            {
                                final String id = dicAccess.getString(0);
                                final String name = dicAccess.getString(1);
                                final String pkg = dicAccess.getString(2);
                                dicts.add(new DictionaryDescriptor(pkg, id, name));
                            }
                            while (dicAccess.moveToNext());
                        }
                    }
                    finally
                    {
                        // Closed in finally so a failing row read does not leak the cursor; that
                        // failure ends provider scanning, but the broadcast below still runs.
                        dicAccess.close();
                    }
                }
            }
        }
        catch (Throwable t)
        {
            UiUtils.handleException(t);
        }
 
        //enumerate external dictionaries
        final BroadcastReceiver br = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                // false means no empty Bundle is created, so ex stays null when no receiver added
                // extras.
                final Bundle ex = this.getResultExtras(false);
               
                if (ex != null)
                {
                    final ArrayList<String> ids = ex.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS");
                    final ArrayList<String> names = ex.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES");
                    final ArrayList<String> packages = ex.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES");

                    // The three lists are read in parallel by index; their sizes are checked only
                    // when assertions are enabled.
                    if (ids != null && names != null && packages != null)
                    {
                        assert ids.size() == names.size();
                        assert ids.size() == packages.size();
                        
                        final int count = ids.size();
                        if (count > 0)
                        {
                            for (int i = 0; i < count; i++)
                            {
                                final DictionaryDescriptor dd = new DictionaryDescriptor(packages.get(i), ids.get(i), names.get(i));
                                // Skips entries already read from a provider, using
                                // DictionaryDescriptor.equals; the whole list, provider entries
                                // included, is then sorted by name, but only when the broadcast
                                // returned entries.
                                if (!dicts.contains(dd))
                                    dicts.add(dd);
                            }
                            Collections.sort(dicts);
                        }
                    }
                }

                // Always calls back, passing null rather than an empty list.
                listener.onDictionariesFound(dicts.size() > 0 ? dicts : null);
            }
        };
        // br is the final result receiver, so it runs after every other receiver of the action;
        // the result starts with code -1 and no data or extras.
        AppContext.get().sendOrderedBroadcast(dictLookupIntent, null, br, null, -1, null, null);
    }

    public static String getSettingsName()
    {
        return "dictionary_settings";
    }
    
    public static int getDefaultIndex(final ArrayList<DictionaryDescriptor> list)
    {
        assert list != null;
        final SharedPreferences prefs = AppContext.get().getSharedPreferences(
                getSettingsName(), Context.MODE_PRIVATE);
        // Both keys must be present; otherwise, or when the pair is not in the list, the result is
        // -1.
        final String defaultId = prefs.getString("default_dictionary_id", null);
        final String defaultPkg = prefs.getString("default_dictionary_package", null);
        if (defaultId != null && defaultPkg != null)
            return findIndex(list, defaultPkg, defaultId);
        else
            return -1;
    }
    
    private static int findIndex(final ArrayList<DictionaryDescriptor> list, final String pkg, final String id)
    {
        assert list != null;
        final int count = list.size();
        for (int i = 0; i < count; ++i)
        {
            final DictionaryDescriptor dd = list.get(i);
            // A null id matches any id within the package, and pkg must be non-null; for example,
            // pkg "a.b" with id "en" returns the first index holding that pair.
            if ((id == null || id.equals(dd._id)) && pkg.equals(dd._package))
                return i;
        }
        return -1;
    }
    
    public static int findIndexByPackage(final ArrayList<DictionaryDescriptor> list, final String pkg)
    {
        assert list != null;
        final int count = list.size();
        for (int i = 0; i < count; ++i)
        {
            final DictionaryDescriptor dd = list.get(i);
            // Returns the first entry with the given package, skipping entries whose package is
            // null.
            if (dd._package != null && dd._package.compareTo(pkg) == 0)
                return i;
        }
        return -1;
    }
    
    public static boolean isPackageInstalled(final String pkgName)
    {
        try
        {
            final PackageManager pm = AppContext.get().getPackageManager();
            // getApplicationInfo throws NameNotFoundException for an absent package, which the
            // catch turns into false.
            if (pm.getApplicationInfo(pkgName, 0) != null)
                return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    private static boolean initialized;
    
    public static boolean isInitialized()
    {
        return initialized;
    }
    
    private static final Pattern urlPattern = Pattern.compile("(http://|amzn://)(?:[.?:&]?[[a-z][A-Z][0-9][-][_%/=][\\*]])*");
}
