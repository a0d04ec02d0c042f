package com.dalnevia.libfilemng;

public class PasswordDialog
{
}
