package com.dalnevia.office;

/**
 * A feature that the licence may or may not allow (see FeaturesCheck).
 */
public class Feature
    {
    private final String name;

    public Feature(String name)
        {
        this.name = name;
        }

    public String getFeatureName()
        {
        return name;
        }
    }
