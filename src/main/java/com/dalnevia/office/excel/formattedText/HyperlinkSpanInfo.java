package com.dalnevia.office.excel.formattedText;

/** A run of formatted text that is a link. */
public class HyperlinkSpanInfo extends SpanInfo {

	public String address;
}
