package org.apache.poi.hslf.model;

/**
 * A field in text at a character position: the slide number, a date or the footer, filled in when
 * the text is drawn.
 */
public abstract class MetaChar {
    public int _position;

    protected MetaChar(int position) {
        _position = position;
    }

    /** The text the field shows on a slide of the given number. */
    public abstract String a(int slideNumber);

    public static final class SlideNumberMetaChar extends MetaChar {
        public SlideNumberMetaChar(int position) {
            super(position);
        }

        @Override
        public String a(int slideNumber) {
            return String.valueOf(slideNumber);
        }
    }

    public static final class DateTimeMetaChar extends MetaChar {
        public String _pattern;

        public DateTimeMetaChar(int position, String pattern) {
            super(position);
            _pattern = pattern;
        }

        @Override
        public String a(int slideNumber) {
            return new java.text.SimpleDateFormat(_pattern).format(new java.util.Date());
        }
    }

    public static final class GenericDateMetaChar extends MetaChar {
        public GenericDateMetaChar(int position) {
            super(position);
        }

        @Override
        public String a(int slideNumber) {
            return java.text.DateFormat.getDateInstance().format(new java.util.Date());
        }
    }

    public static final class FooterMetaChar extends MetaChar {
        public FooterMetaChar(int position) {
            super(position);
        }

        @Override
        public String a(int slideNumber) {
            return "";
        }
    }
}
