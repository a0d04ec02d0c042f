package com.dalnevia.office.ui;

public class ContextPopup
{
}
