/*
 * Wraps one DateFormat built from a pattern and a locale, with yyyy-MM-dd'T'HH:mm:ssZ and
 * Locale.US as defaults, and passes parse and format on to it. The Z field writes offsets such as
 * +0200, without a colon.
 */
package com.ixlevan.encap.android.client.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Iso8601Date {
    
    public static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    
    private DateFormat dateFormat;
    
    public Iso8601Date() {
        this(ISO8601_FORMAT, Locale.US);
    }
    
    public Iso8601Date(String format) {
        this(format, Locale.US);
    }
    
    public Iso8601Date(Locale locale) {
        this(ISO8601_FORMAT, locale);
    }
    
    public Iso8601Date(String format, Locale locale) {
        this.dateFormat = new SimpleDateFormat(format, locale);
    }

    /**
     * Throws ParseException when the input does not fit the pattern; SimpleDateFormat is not
     * thread-safe, so one instance needs locking if several threads share it.
     */
    public Date parse(String in) throws ParseException {
        return this.dateFormat.parse(in);
    }
    
    public String format(Date date) {
        return this.dateFormat.format(date);
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }
    
}
