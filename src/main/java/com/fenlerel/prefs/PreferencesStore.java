package com.fenlerel.prefs;

public class PreferencesStore
{
}
