package com.dalnevia.office.powerpoint.timingtree;

/** The slide showed: the animations that start by themselves start. */
public final class StartEvent
{
}
