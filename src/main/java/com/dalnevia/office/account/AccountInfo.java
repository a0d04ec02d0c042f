package com.dalnevia.office.account;

public class AccountInfo
{
}
