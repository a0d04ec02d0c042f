package com.dalnevia.office.password;

/**
 * Hears the answer of a password prompt: the text entered, or that the prompt was left without one.
 */
public interface PasswordCallback
{
    void onPasswordEntered(String password);

    void onPasswordCanceled();
}
