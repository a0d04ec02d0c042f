package com.dalnevia.office.googleAnaliticsTracker;

/**
 * Analytics stand-in: the arguments of a statistics event.
 */
public final class StatArg
    {
    private StatArg()
        {
        }

    /** An event's label. */
    public static final class Label
        {
        private Label()
            {
            }

        public static String of(String name)
            {
            return name;
            }
        }

    public static final class Category
        {
        private Category()
            {
            }

        public enum ModuleType
            {
            NORMAL,
            PREM_UPGRADE,
            PREM_FEATURE,
            NOTIFICATION
            }
        }
    }
