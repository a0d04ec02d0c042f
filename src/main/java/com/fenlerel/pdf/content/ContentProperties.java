/*
 * Loads drawing settings for each content type from XML, either from a bundled resource or from a
 * string, and writes them back in the same format. Both constructors pass a pull parser to parse.
 * It fills one default ContentTypeProperties and a map from type name to properties, and
 * getTypeProperties looks types up there. Each content-type block starts as a copy of the default
 * as it stands when that block's start tag is read. So a default block must come earlier in the
 * XML for its values to be inherited.
 */
package com.fenlerel.pdf.content;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.Xml;

import com.fenlerel.pdf.R;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ContentProperties implements Serializable
{

	private static final long													serialVersionUID	= 1L;
	/**
	 * Replaced by a new object each time a default block ends, and returned for null or unknown
	 * types.
	 */
	public ContentTypeProperties												mDefaultTypeProperties;
	public HashMap <String, ContentTypeProperties>			mProperties;

	public ContentProperties(Resources res)
	{
		this.mDefaultTypeProperties = new ContentTypeProperties();
		this.mProperties = new HashMap <String, ContentTypeProperties>();

		XmlResourceParser xml = res.getXml(R.xml.default_content_properties);
		try
		{
			parse(xml);
		}
		catch (XmlPullParserException e)
		{
			// Parse errors are only logged, so the object keeps whatever was read before the
			// failure, or the built-in values.
			Log.e("ContentProperties", "Error parsing content properties from resources", e);
		}
		catch (IOException e)
		{
			Log.e("ContentProperties", "Error parsing content properties from resources", e);
		}
		finally
		{
			// Closes the resource parser whether parsing succeeded or failed.
			xml.close();
		}
	}

	public ContentProperties(String content)
	{
		this.mDefaultTypeProperties = new ContentTypeProperties();
		this.mProperties = new HashMap <String, ContentTypeProperties>();

		XmlPullParser parser = Xml.newPullParser();
		try
		{
			parser.setInput(new StringReader(content));
			parse(parser);
		}
		catch (XmlPullParserException e)
		{
			Log.e("ContentProperties", "Error parsing content properties from string", e);
		}
		catch (IOException e)
		{
			Log.e("ContentProperties", "Error parsing content properties from string", e);
		}
	}

	/**
	 * Returns the stored instance itself, not a copy. A null type and an unmapped type both give
	 * the default object.
	 */
	public final ContentTypeProperties getTypeProperties(String type)
	{
		if (type == null)
		{
			return this.mDefaultTypeProperties;
		}
		ContentTypeProperties ctp = this.mProperties.get(type);
		if (ctp == null)
		{
			ctp = this.mDefaultTypeProperties;
		}
		return ctp;
	}

	private void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// Moves past the start of the document before the loop reads the first event type.
		parser.next();
		int event = parser.getEventType();
		XMLState state = XMLState.ROOT;
		ContentTypeProperties ctp = null;
		String name = null;
		while (event != XmlPullParser.END_DOCUMENT)
		{
			switch (event)
			{
				case XmlPullParser.END_TAG:
					if ("default".equals(parser.getName()))
					{
						// A default block replaces the default as a whole. Content-type entries
						// already stored keep the values they copied earlier.
						this.mDefaultTypeProperties = ctp;
						state = XMLState.ROOT;
					}
					else if ("content-type".equals(parser.getName()))
					{
						// A repeated name replaces the earlier entry for that name.
						this.mProperties.put(name, ctp);
						state = XMLState.ROOT;
					}
					break;
				case XmlPullParser.START_TAG:
					if (state == XMLState.ROOT)
					{
						if ("default".equals(parser.getName()))
						{
							state = XMLState.DEFAULT;
							ctp = new ContentTypeProperties();
							name = null;
						}
						else if ("content-type".equals(parser.getName()))
						{
							state = XMLState.CONTENT_TYPE;
							name = parser.getAttributeValue(null, "name");
							// Copies the default so that later settings for this type leave the
							// default object untouched.
							ctp = new ContentTypeProperties(this.mDefaultTypeProperties);
						}
					}
					else
					{
						// Every tag inside a block reads its value attribute. Tags other than the
						// four below are skipped.
						String value = parser.getAttributeValue(null, "value");
						if ("stroke-color".equals(parser.getName()))
						{
							// Integer.decode accepts the 0x prefix that writeProperties writes, so
							// 0x00FF0000 gives 16711680.
							ctp.setStrokeColor(Integer.decode(value));
						}
						else if ("opacity".equals(parser.getName()))
						{
							ctp.setOpacity(Integer.decode(value));
						}
						else if ("line-width".equals(parser.getName()))
						{
							ctp.setLineWidth(Float.valueOf(value));
						}
						else if ("font-size".equals(parser.getName()))
						{
							ctp.setFontSize(Integer.valueOf(value));
						}
					}
					break;
			}
			event = parser.next();
		}
	}

	private enum XMLState
	{
		ROOT, DEFAULT, CONTENT_TYPE
	}

	public static interface ContentPropertiesProvider
	{
		public ContentProperties getContentProperties();
	}

	public static void writeProperties(XmlSerializer serializer, String name, ContentTypeProperties properties)
			throws IOException
	{
		String tag = "content-type";
		// A null name writes a default block, which is the form parse reads as the default.
		if (name == null)
		{
			tag = "default";
		}
		serializer.startTag(null, tag);
		if (name != null)
		{
			serializer.attribute(null, "name", name);
		}

		serializer.startTag(null, "stroke-color");
		// Only the low 24 bits are written, so a colour of 0x80FF0000 comes out as 0x00FF0000.
		serializer.attribute(null, "value", String.format("0x%08X", properties.getStrokeColor() & 0xffffff));
		serializer.endTag(null, "stroke-color");

		serializer.startTag(null, "opacity");
		// Opacity is written as one byte, so 255 gives 0xFF.
		serializer.attribute(null, "value", String.format("0x%02X", properties.getOpacity() & 0xff));
		serializer.endTag(null, "opacity");

		serializer.startTag(null, "line-width");
		serializer.attribute(null, "value", String.valueOf(properties.getLineWidth()));
		serializer.endTag(null, "line-width");

		serializer.startTag(null, "font-size");
		serializer.attribute(null, "value", String.valueOf(properties.getFontSize()));
		serializer.endTag(null, "font-size");

		serializer.endTag(null, tag);
	}
}
