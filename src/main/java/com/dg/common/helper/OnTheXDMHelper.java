/*
 * Parses and rebuilds a repeat rule of the form "The 1st Mon every 2 months": an ordinal weekday
 * of the month that recurs every given number of months. splitString breaks the stored value on
 * spaces into literal, ordinal, day and month count. It falls back to DEFAULT when the value is
 * not of the OnTheXD kind or runs out of tokens. rebuildValue joins the fields back together and
 * stores the result as the new value.
 */
package com.dg.common.helper;

import com.dg.gtd.common.model.enums.Repeat;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class OnTheXDMHelper extends OnTheXDHelper {

    public static final String DEFAULT = "The 1st Mon every 2 months";

    private final String everyLiteral = "every";
    private final String monthsLiteral = "months";

    public OnTheXDMHelper(String value) {
        super(value);
    }

    @Override
    protected void splitString() {

        // When the repeat kind does not match, the value becomes DEFAULT and the fields are
        // cleared, so the tokenizing below then parses DEFAULT instead.
        if (Repeat.OnTheXD != Repeat.getRepeat(getValue())) {
            setValue(DEFAULT);
            clear();
        }

        StringTokenizer st = new StringTokenizer(getValue(), " ");
        try {
            setLiteral1(st.nextToken());
            setOrdinal(st.nextToken());
            setDay(st.nextToken());
            // eat the every literal
            st.nextToken();
            setMonths(st.nextToken());
        } catch (NoSuchElementException e) {
            setValue(DEFAULT);
            clear();
        }
    }

    @Override
    public String rebuildValue() {
        // A count of "1" uses the parent's format; otherwise literal "The", ordinal "1st", day
        // "Mon" and months "3" give "The 1st Mon every 3 months".
        if("1".equals(getMonths())) {
            return super.rebuildValue();
        } else {
            StringBuilder sb = new StringBuilder(getLiteral1());
            sb.append(" ").append(getOrdinal())
			  .append(" ").append(getDay())
			  .append(" ").append(everyLiteral)
			  .append(" ").append(getMonths())
			  .append(" ").append(monthsLiteral);

            setValue(sb.toString());
            return getValue();
        }
    }
}
