/*
 * Pins what Utils.CalculateAmountToPay returns for 1200 at 12: simple interest adds one year's
 * 144, an annuity sums twelve equal instalments, and a zero rate or zero periods returns the
 * principal.
 */
package com.sydeza.finance.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The interest rules a loan's amount to pay rests on (Utils.CalculateAmountToPay). */
public class LoanInterestTest {

    @Test
    public void simpleInterestAddsOneYear() {
        assertEquals(1344.0, Utils.CalculateAmountToPay(1200, 12, true, 6, false), 1e-9);
    }

    @Test
    public void annuityPaysEqualInstalments() {
        assertEquals(1279.42, Utils.CalculateAmountToPay(1200, 12, false, 12, true), 0.01);
    }

    @Test
    public void periodicPaysInterestOnTheRemainder() {
        // 1278 is 1200 plus 1% of each remaining balance 1200, 1100, …, 100, which sum to 7800.
        assertEquals(1278.0, Utils.CalculateAmountToPay(1200, 12, false, 12, false), 1e-9);
    }

    @Test
    public void noRateOrNoPeriodsLeavesThePrincipal() {
        assertEquals(1200.0, Utils.CalculateAmountToPay(1200, 0, false, 12, true), 1e-9);
        assertEquals(1200.0, Utils.CalculateAmountToPay(1200, 12, false, 0, true), 1e-9);
    }
}
