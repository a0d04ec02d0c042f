package com.dalnevia.office.excel.formattedText;

/** How a run of formatted text looks: font, size in points, colour (ARGB) and styles. */
public class SpanInfo {

	public boolean bold;
	public boolean italic;
	public boolean caps;
	public boolean underline;
	public boolean strike;
	public String fontName;
	public float fontSize = 11.0f;
	public int color = 0xFF000000;

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public void setCaps(boolean caps) {
		this.caps = caps;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
}
