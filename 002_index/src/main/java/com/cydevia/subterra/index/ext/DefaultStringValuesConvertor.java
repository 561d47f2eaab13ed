/*
 * Turns field values into the strings an index stores, in two forms. convertToString gives every
 * searchable token for a value, and convertToSortString gives one string whose plain character
 * order follows the value's order. Dates, date-only and time-only values become fixed-width digit
 * stamps. Integers and longs are left-padded with zeros to a fixed width, and floats and currency
 * amounts go through one fixed-pattern decimal format. Collections and maps are flattened
 * recursively through convertToString, and any type without a branch falls back to toString.
 */
package com.cydevia.subterra.index.ext;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.types.ThreadSafeNumberFormatWrapper;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.IIndexStringConvertor;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DefaultStringValuesConvertor implements IIndexStringConvertor
{
    public static final DateFormat DATE_TIME_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat(
            "yyyyMMddHHmmss")); //$NON-NLS-1$
    public static final DateFormat DATE_ONLY_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat(
            "yyyyMMdd")); //$NON-NLS-1$
    public static final DateFormat TIME_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat(
            "HHmmss")); //$NON-NLS-1$

    /**
     * Shared empty result for null input and for empty plain text; every such caller receives this
     * same array instance.
     */
    private static final String[] UNASSIGNED = new String[0];

    /**
     * Padding tables indexed by digit count. For Integer.MAX_VALUE the width is ceil(9.33)+1 = 11,
     * so INTEGER_ZEROS[2] holds nine zeros and 42 sorts as "00000000042"; the Long table pads to
     * 20 characters.
     */
    private final String[] INTEGER_ZEROS = getPaddingZeros(Integer.MAX_VALUE);
    public final String[] LONG_ZEROS = getPaddingZeros(Long.MAX_VALUE);

    private final NumberFormat NUMBER_FORMAT;

    public DefaultStringValuesConvertor()
    {
        // The decimal separator is forced to a dot so sort strings do not depend on the default
        // locale. The pattern gives 39 integer digits and 20 fraction digits, so 3.5 becomes 38
        // zeros, then "3.5", then 19 more zeros.
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.'); // Force dot separator

        final NumberFormat nf = new DecimalFormat("000000000000000000000000000000000000000.00000000000000000000", //$NON-NLS-1$
                symbols);
        NUMBER_FORMAT = new ThreadSafeNumberFormatWrapper(nf);
    }

    private String[] getPaddingZeros(final long maxValue)
    {
        // digits = ceil(log10(maxValue)) + 1, and the array has one extra slot. It is filled from
        // the end, so zeros[i] holds (digits - i) zeros and zeros[digits] is empty; a number
        // string of length n therefore pads to exactly digits characters.
        final int digits = (int)(Math.ceil(Math.log(maxValue) / Math.log(10.0)) + 1);
        final String[] zeros = new String[digits + 1];
        int i;

        final StringBuffer sb = new StringBuffer();
        for (i = zeros.length - 1; i >= 0; i-- )
        {
            zeros[i] = sb.toString();
            sb.append('0');
        }

        return zeros;
    }

    @Override
    public String[] convertToString(Object value)
    {
        // null, a String[] (handed back as the same array) and Date return early. DateOnly,
        // TimeOnly, ILocation and Text only replace value and fall through to the toString at the
        // end.
        if (value == null)
        {
            return UNASSIGNED;
        }
        else if (value instanceof String[])
        {
            return (String[])value;
        }
        else if (value instanceof Date)
        {
            final Date d = (Date)value;
            // A Date yields two tokens, the full yyyyMMddHHmmss stamp and the yyyyMMdd day, so it
            // is indexed at both second and day precision.
            return new String[]{DATE_TIME_FORMAT.format(d), DATE_ONLY_FORMAT.format(d)};
        }
        else if (value instanceof DateOnly)
        {
            final DateOnly dateOnly = (DateOnly)value;
            value = DATE_ONLY_FORMAT.format(dateOnly.getDate());
        }
        else if (value instanceof TimeOnly)
        {
            final TimeOnly timeOnly = (TimeOnly)value;
            value = TIME_FORMAT.format(timeOnly.getDate());
        }
        else if (value instanceof ILocation)
        {
            final ILocation loc = (ILocation)value;
            value = loc.serialize();
        }
        else if (value instanceof Text)
        {
            Text txt = (Text)value;
            // HTML content is first reduced to plain text. A plain text whose content is empty
            // then contributes no tokens at all.
            if (txt.isHtml())
            {
                txt = new Text("text/plain", HTMLHelper.convertHTMLToPlainForIndex(txt.getContent()), true); //$NON-NLS-1$
            }
            
            if (txt.isPlain() && ObjectUtils.emptyString(txt.getContent()))
            {
                return UNASSIGNED;
            }
            
            value = txt.getContent();
        }
        else if (value instanceof Collection)
        {
            final Collection collection = (Collection)value;
            final List<String> result = new ArrayList<String>();
            
            // Each item is converted recursively and its tokens are appended in iteration order,
            // so null items add nothing and nested collections come out flat.
            for (final Object item : collection)
            {
                result.addAll(Arrays.asList(convertToString(item)));
            }
            
            return result.toArray(new String[result.size()]);
        }
        else if (value instanceof Map)
        {
            final Map map = (Map)value;
            // Only the map's values are indexed; its keys are dropped.
            return convertToString(map.values());
        }
        
        final String stringValue = value.toString();
        
        return new String[]{stringValue};
    }

    @SuppressWarnings("boxing")
    @Override
    public String convertToSortString(final Object value)
    {
        // null sorts as the empty string, ahead of any non-empty key.
        if (value == null)
        {
            return ""; //$NON-NLS-1$
        }
        else if (value instanceof Integer)
        {
            final String num = String.valueOf(value);
            return new StringBuilder(String.valueOf(INTEGER_ZEROS[num.length()])).append(num).toString();
        }
        else if (value instanceof Long)
        {
            final String num = String.valueOf(value);
            return new StringBuilder(String.valueOf(LONG_ZEROS[num.length()])).append(num).toString();
        }
        else if (value instanceof DurationTime)
        {
            final DurationTime duration = (DurationTime)value;
            // Durations are ordered by their millisecond count, with the same padding as Long.
            final String num = String.valueOf(duration.getMillis());
            return new StringBuilder(String.valueOf(LONG_ZEROS[num.length()])).append(num).toString();
        }
        else if (value instanceof Float)
        {
            return NUMBER_FORMAT.format(value);
        }
        else if (value instanceof Currency)
        {
            final Currency currency = (Currency)value;
            return NUMBER_FORMAT.format(currency.getValue());
        }
        else
        {
            // Every other type sorts by its first index token, e.g. a Date by its yyyyMMddHHmmss
            // stamp. A value with no tokens, such as empty plain text, sorts as "".
            final String[] s = convertToString(value);
            return s.length > 0 ? s[0] : ""; //$NON-NLS-1$
        }
    }
}
