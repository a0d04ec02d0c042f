package com.dalnevia.office.util;

public class OrientationUtils
{
}
