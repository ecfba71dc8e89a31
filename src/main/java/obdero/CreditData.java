package obdero;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/**
 * Klasse CreditData: Die Kreditdaten und der daraus berechnete Zahlungsplan
 * (monatliche Annuitätentilgung).
 *
 */
public class CreditData {

    private double creditAmount;                // Kreditsumme
    private double interestPercent;             // Nominaler Zinssatz (Sollzins) in Prozent pro Jahr
    private List<RepaymentPeriod> periods;      // Die Raten des Zahlungsplans

    /**
     * Konstruktor. Prüft die Eingaben und berechnet den Zahlungsplan: Jeden
     * Monat fallen Zinsen auf die Restschuld an, der Rest der Rate tilgt; die
     * letzte Rate tilgt nur noch die Restschuld.
     *
     * @param creditAmount Die Kreditsumme.
     * @param interestPercent Der Sollzins in Prozent pro Jahr.
     * @param monthlyRate Die monatliche Rate.
     * @param firstRateMonth Der Monat der ersten Rate.
     * @throws InvalidInputException Wenn die Eingaben keinen tilgbaren Kredit ergeben.
     */
    public CreditData(double creditAmount, double interestPercent, double monthlyRate, YearMonth firstRateMonth)
        throws InvalidInputException {

        // Geldbeträge werden auf Cent gerundet
        creditAmount = roundToCents(creditAmount);
        // Both amounts are rounded before the checks, so all checks compare values that are
        // already whole cents.
        monthlyRate = roundToCents(monthlyRate);
        if (creditAmount <= 0.0) {
            throw new InvalidInputException("Die Kreditsumme muss größer als 0 sein!");
        }
        if (interestPercent < 0.0) {
            throw new InvalidInputException("Der Sollzins darf nicht negativ sein!");
        }
        // Monthly interest is the yearly percent divided by 12 * 100. Example: 1000 at 12 gives
        // 10.00. If the rate does not exceed this, the first repayment is zero or negative and the
        // loop below never ends.
        if (monthlyRate <= roundToCents(creditAmount * interestPercent / 1200.0)) {
            throw new InvalidInputException("Die monatliche Rate muss höher sein als die Zinsen des ersten Monats, "
                                          + "sonst wird der Kredit nie getilgt!");
        }
        this.creditAmount = creditAmount;
        this.interestPercent = interestPercent;

        periods = new ArrayList<>();
        double remainingDebt = creditAmount;
        double interestTotal = 0.0;
        YearMonth month = firstRateMonth;
        // The debt only falls, so later interest is never above the first month's and every
        // repayment stays positive. The last period sets the debt to exactly 0.00, which ends the
        // loop.
        for (int number = 1; remainingDebt > 0.0; number++) {
            double interest = roundToCents(remainingDebt * interestPercent / 1200.0);
            double rate = monthlyRate;
            double repayment = roundToCents(rate - interest);
            // The >= also covers a repayment that equals the debt exactly, so that period counts
            // as the last one.
            if (repayment >= remainingDebt) {
                // Letzte Rate: Nur noch die Restschuld tilgen
                repayment = remainingDebt;
                rate = roundToCents(repayment + interest);
            }
            // Rounding after each step keeps the debt in whole cents, so it can reach exactly 0.00
            // and not a tiny leftover.
            remainingDebt = roundToCents(remainingDebt - repayment);
            interestTotal = roundToCents(interestTotal + interest);
            periods.add(new RepaymentPeriod(number, month, rate, interest, repayment, remainingDebt, interestTotal));
            month = month.plusMonths(1);
        }
    }

    /**
     * Holt die Kreditsumme.
     *
     * @return Die Kreditsumme.
     */
    public double getCreditAmount() {
        return creditAmount;
    }

    /**
     * Holt den Sollzins.
     *
     * @return Der Sollzins in Prozent pro Jahr.
     */
    public double getInterestPercent() {
        return interestPercent;
    }

    /**
     * Holt die Raten des Zahlungsplans.
     *
     * @return Die Raten in zeitlicher Reihenfolge.
     */
    public List<RepaymentPeriod> getPeriods() {
        // Returns the list itself, not a copy.
        return periods;
    }

    /**
     * Rundet einen Geldbetrag auf ganze Cent.
     *
     * @param amount Der Betrag.
     * @return Der gerundete Betrag.
     */
    private static double roundToCents(double amount) {
        // Math.round rounds halves toward positive infinity.
        return Math.round(amount * 100.0) / 100.0;
    }
}
