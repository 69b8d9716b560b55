/*
 * Converts dollars of past years and months through the interpreter and compares the results with
 * ratios of price-index values.
 */
package calrira.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import calrira.parser.Interpreter;

/** Dollars of past years, through the interpreter as the program adds them at start. */
class CpiSourceTest {
    final Interpreter in = new Interpreter();

    double value(String program) throws Exception {
        return Double.parseDouble(in.run(program));
    }

    @Test
    void aDollarOfAnEarlierYearIsWorthMore() throws Exception {
        // 13.1 with the bundled series, which ends in December 2024; more with a later one.
        assertTrue(value("1 dollar_1950 -> dollars") > 13);
        // Value scales inversely with the index, so a 1950 dollar in 2000 dollars is the 2000
        // index divided by the 1950 one.
        assertEquals(172.2 / 24.1, value("1 dollar_1950 -> dollar_2000"), 0.05);
    }

    @Test
    void monthsCentsAndYearsBefore1913() throws Exception {
        assertEquals(166.7 / 172.4, value("1 USD_2000_06 -> USD_1999_07"), 0.005);
        assertEquals(value("1 dollar_2000 -> dollars"), value("100 cents_2000 -> dollars"), 1e-9);
        assertEquals(1 / 0.049, value("1 dollar_1900 -> dollar_2000"), 0.01);
        // A year past the series yields no unit, so the symbol stays undefined and prints as such
        // instead of throwing.
        assertTrue(in.run("1 dollar_2999").contains("undefined symbol"));
    }
}
