/*
 * Converts between an energy amount per interval and a kilowatt figure, in both directions, using
 * the same scale factor.
 */
package be.dalbevo.copainmods.power.energy;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class PowerUnits {
    public static BigDecimal kw(int fe, int conversion, int interval) {
        if (conversion < 1 || interval < 1 || fe < 0) throw new IllegalArgumentException();
        // The result is `fe`*72_000/(`conversion`*`interval`), rounded half-up to 8 decimals; the
        // `long` product avoids `int` overflow.
        return BigDecimal.valueOf(fe).multiply(BigDecimal.valueOf(72_000))
                .divide(BigDecimal.valueOf((long) conversion * interval), 8, RoundingMode.HALF_UP);
    }
    /**
     * This parses user text as kW and returns the matching amount per interval, rounded down. With
     * conversion 1000 and interval 20, "36" gives 36*20000/72000 = 10.
     */
    public static int budget(String text, int conversion, int interval, int maximum) {
        try {
            if (text.length() > 32) throw new IllegalArgumentException();
            // Surrounding spaces are stripped and a comma is accepted as the decimal separator.
            BigDecimal kw = new BigDecimal(text.strip().replace(',', '.'));
            // The precision and scale limits bound the size of the number. A value above the kW of
            // `maximum` is rejected before any conversion.
            if (kw.precision() > 20 || Math.abs((long) kw.scale()) > 6 || kw.signum() <= 0
                    || kw.compareTo(kw(maximum, conversion, interval)) > 0) throw new IllegalArgumentException();
            int value = kw.multiply(BigDecimal.valueOf((long) conversion * interval))
                    .divide(BigDecimal.valueOf(72_000), 0, RoundingMode.DOWN).intValueExact();
            // Small inputs that round down to 0 are rejected here.
            if (value < 1 || value > maximum) throw new IllegalArgumentException();
            return value;
        } catch (IllegalArgumentException | ArithmeticException exception) {
            throw new IllegalArgumentException("Puissance positive en kW requise, maximum "
                    + kw(maximum, conversion, interval).stripTrailingZeros().toPlainString() + " kW.");
        }
    }
    private PowerUnits() {}
}
