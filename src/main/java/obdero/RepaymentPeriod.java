package obdero;

import java.time.YearMonth;

/**
 * Klasse RepaymentPeriod: Eine Zeile des Zahlungsplans, also eine monatliche
 * Rate mit ihren Zinsen, ihrer Tilgung und der danach verbleibenden Restschuld.
 *
 */
public class RepaymentPeriod {

    /**
     * Values are taken as given; CreditData has already rounded all amounts to whole cents. There
     * are no setters.
     */
    private int number;                 // Laufende Nummer der Rate (ab 1)
    private YearMonth month;            // Monat der Rate
    /**
     * Equals the monthly rate except in the last row, where it is the remaining debt plus that
     * month's interest.
     */
    private double rate;                // Gezahlte Rate
    private double interest;            // Zinsen in dieser Rate
    private double repayment;           // Tilgung in dieser Rate
    /**
     * 0.00 in the last row of a plan.
     */
    private double remainingDebt;       // Restschuld nach dieser Rate
    /**
     * Running sum of the interest column up to and including this row.
     */
    private double interestTotal;       // Bis einschließlich dieser Rate gezahlte Zinsen

    /**
     * Konstruktor.
     *
     * @param number Laufende Nummer der Rate (ab 1).
     * @param month Monat der Rate.
     * @param rate Gezahlte Rate.
     * @param interest Zinsen in dieser Rate.
     * @param repayment Tilgung in dieser Rate.
     * @param remainingDebt Restschuld nach dieser Rate.
     * @param interestTotal Bis einschließlich dieser Rate gezahlte Zinsen.
     */
    public RepaymentPeriod(int number, YearMonth month, double rate, double interest,
                           double repayment, double remainingDebt, double interestTotal) {
        this.number = number;
        this.month = month;
        this.rate = rate;
        this.interest = interest;
        this.repayment = repayment;
        this.remainingDebt = remainingDebt;
        this.interestTotal = interestTotal;
    }

    /**
     * Holt die laufende Nummer der Rate.
     *
     * @return Die Nummer (ab 1).
     */
    public int getNumber() {
        return number;
    }

    /**
     * Holt den Monat der Rate.
     *
     * @return Der Monat.
     */
    public YearMonth getMonth() {
        return month;
    }

    /**
     * Holt die gezahlte Rate.
     *
     * @return Die Rate.
     */
    public double getRate() {
        return rate;
    }

    /**
     * Holt die Zinsen dieser Rate.
     *
     * @return Die Zinsen.
     */
    public double getInterest() {
        return interest;
    }

    /**
     * Holt die Tilgung dieser Rate.
     *
     * @return Die Tilgung.
     */
    public double getRepayment() {
        return repayment;
    }

    /**
     * Holt die Restschuld nach dieser Rate.
     *
     * @return Die Restschuld.
     */
    public double getRemainingDebt() {
        return remainingDebt;
    }

    /**
     * Holt die bis einschließlich dieser Rate gezahlten Zinsen.
     *
     * @return Die Zinsen gesamt.
     */
    public double getInterestTotal() {
        return interestTotal;
    }
}
