/*
 * Serializable record of a page index, scroll offsets and a zoom factor, with package-private
 * fields.
 */
package com.dalnevia.office.powerpoint;

import java.io.Serializable;

public class PPDocumentState implements Serializable
{
	private static final long serialVersionUID = 2608112085120386974L;
	int _pageIdx;
	int _scrollX;
	int _scrollY;
	float _zoom;
}
