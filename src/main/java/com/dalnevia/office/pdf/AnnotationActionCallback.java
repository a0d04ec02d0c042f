package com.dalnevia.office.pdf;

public class AnnotationActionCallback
{
}
