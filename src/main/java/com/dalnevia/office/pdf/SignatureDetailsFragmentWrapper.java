package com.dalnevia.office.pdf;

public class SignatureDetailsFragmentWrapper extends com.fenlerel.pdf.ui.SignatureDetailsFragment
{
}
