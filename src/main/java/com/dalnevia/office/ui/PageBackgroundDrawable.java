package com.dalnevia.office.ui;

public class PageBackgroundDrawable
{
}
