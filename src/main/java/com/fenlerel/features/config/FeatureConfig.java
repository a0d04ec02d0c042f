package com.fenlerel.features.config;

public class FeatureConfig
{
}
