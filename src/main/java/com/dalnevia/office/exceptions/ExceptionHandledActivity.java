package com.dalnevia.office.exceptions;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the editors' activities.
 */
public abstract class ExceptionHandledActivity extends AppCompatActivity
{
}
