package com.dalnevia.office.googleAnaliticsTracker;

/**
 * Analytics stand-in: the arguments of a statistics event.
 */
public final class StatArg
    {
    private StatArg()
        {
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
            NOTIFICATION
            }
        }
    }
