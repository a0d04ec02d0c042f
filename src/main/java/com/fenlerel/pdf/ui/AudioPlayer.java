package com.fenlerel.pdf.ui;

public class AudioPlayer
{
}
