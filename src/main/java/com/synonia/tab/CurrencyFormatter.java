/*
 * Formats numeric strings as dollars with two decimals through one shared DecimalFormat; empty
 * input prints $0.00, and "3.5" gives $3.50.
 */
package com.synonia.tab;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public enum CurrencyFormatter {
    INSTANCE;

    private String currencyPattern = "'$'0.00";
    public final DecimalFormat formatter =
        new DecimalFormat(currencyPattern, new DecimalFormatSymbols(Locale.US));

    public String formatCurrency(String value)
    {
        if (value.equals("")) value = "0.00";
        return formatter.format( Double.valueOf(value) );
    }
}
