package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts amounts between currencies by an exchange rate and its quotation.
 */
public class QuotationHelper {
    /** Indirect quotation: the rate is how much of the bill currency one unit of the base currency buys. */
    private static final String INDIRECT = "1";

    /**
     * The amount in the base currency: amount times rate for a direct quotation ("0" or none),
     * amount divided by rate for an indirect one ("1"); rounded half up to the precision. A missing
     * amount or rate, or a zero rate, gives zero.
     */
    public static BigDecimal callToCurrency(BigDecimal amount, BigDecimal rate, String quotation, int precision) {
        if (amount == null || rate == null || rate.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal result = INDIRECT.equals(quotation) ? amount.divide(rate, precision, RoundingMode.HALF_UP) : amount.multiply(rate);
        return result.setScale(precision, RoundingMode.HALF_UP);
    }
}
