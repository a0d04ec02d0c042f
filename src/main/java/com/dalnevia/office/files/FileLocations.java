package com.dalnevia.office.files;

public class FileLocations
{
}
