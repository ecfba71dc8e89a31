package obdero;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.application.Application;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Klasse Main: Startet das Programm und zeigt das Hauptfenster mit der
 * Eingabe der Kreditdaten, dem Zahlungsplan und den Tabs für Druckvorschau,
 * "Seite einrichten" und "Drucken".
 *
 */
public class Main extends Application {

    /**
     * Die Spaltennamen der Zahlungsplan-Tabelle, in der Reihenfolge von getRowValues.
     */
    public static final String[] PERIOD_COL_NAMES = { "Nr.", "Monat", "Rate", "Zinsen", "Tilgung", "Restschuld", "Zinsen gesamt" };
    /**
     * Shows only month and year, e.g. "01.2027", with no day.
     */
    private static final DateTimeFormatter MONTH_FORMAT = DateTimeFormatter.ofPattern("MM.yyyy"); // Format der Monatsangaben

    // Referenzen auf andere Management-Objekte
    private PrintMngr printMngr;

    // Hauptfenster:
    private TabPane tabPane;
    private Tab previewTab;                     // Tab "Druckvorschau"
    private Tab pageSetupTab;                   // Tab "Seite einrichten"
    private Tab printTab;                       // Tab "Drucken"
    private TextField fldCreditAmount;
    private TextField fldInterestPercent;
    private TextField fldMonthlyRate;
    private DatePicker pickerFirstRate;         // Auswahl des Datums der ersten Rate
    private TableView<RepaymentPeriod> paymentTable; // Die Zahlungstabelle

    /**
     * Startet das Programm.
     *
     * @param args Die Kommandozeilenargumente.
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Erzeugt den PrintMngr und das Hauptfenster und zeigt es an.
     *
     * @param stage Das Hauptfenster.
     */
    @Override
    public void start(Stage stage) {
        // Must exist before the tabs are built, because the preview, page setup and print tabs
        // take their panes from it.
        printMngr = new PrintMngr(this);

        // Eingabe der Kreditdaten:
        GridPane inputPane = new GridPane();
        inputPane.setHgap(10.0);
        inputPane.setVgap(10.0);
        inputPane.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
        inputPane.add(new Label("Kreditsumme:"), 0, 0);
        fldCreditAmount = new TextField();
        inputPane.add(fldCreditAmount, 1, 0);
        inputPane.add(new Label("Sollzins (% pro Jahr):"), 0, 1);
        fldInterestPercent = new TextField();
        inputPane.add(fldInterestPercent, 1, 1);
        inputPane.add(new Label("Monatliche Rate:"), 0, 2);
        fldMonthlyRate = new TextField();
        inputPane.add(fldMonthlyRate, 1, 2);
        inputPane.add(new Label("Erste Rate:"), 0, 3);
        // Only year and month of this date are used later; the day is dropped in doCalculate.
        pickerFirstRate = new DatePicker(LocalDate.now().withDayOfMonth(1).plusMonths(1)); // Der Erste des nächsten Monats
        inputPane.add(pickerFirstRate, 1, 3);

        Button btnCalculate = new Button("Berechnen");
        btnCalculate.setOnAction((ActionEvent event) -> {
            doCalculate();
        });
        Button btnPreview = new Button("Druckvorschau");
        btnPreview.setOnAction((ActionEvent event) -> {
            showPrintPreviewTab();
        });
        inputPane.add(new HBox(5.0, btnCalculate, btnPreview), 1, 4);

        // Zahlungstabelle:
        paymentTable = new TableView<>();
        for (int col = 0; col < PERIOD_COL_NAMES.length; col++) {
            // The lambda below needs an effectively final copy of the loop index.
            final int colIdx = col;
            TableColumn<RepaymentPeriod, String> column = new TableColumn<>(PERIOD_COL_NAMES[col]);
            // The column index picks from getRowValues, so PERIOD_COL_NAMES and getRowValues must
            // keep the same order and length. The row array is rebuilt each time a cell value is
            // read.
            column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatTableCell(getRowValues(cell.getValue())[colIdx])));
            paymentTable.getColumns().add(column);
        }

        BorderPane planPane = new BorderPane(paymentTable);
        planPane.setTop(inputPane);
        Tab planTab = new Tab("Zahlungsplan", planPane);
        planTab.setClosable(false);
        previewTab = new Tab("Druckvorschau", printMngr.getPreviewPane());
        pageSetupTab = new Tab("Seite einrichten", printMngr.getPageSetupPane());
        printTab = new Tab("Drucken", printMngr.getPrintPane());
        // Only the plan tab is open at start. The other tabs are added by showTab and can be
        // removed again; only the plan tab cannot be closed by the user.
        tabPane = new TabPane(planTab);

        stage.setTitle("Kreditberechnung");
        stage.setScene(new Scene(tabPane, 800.0, 700.0));
        stage.show();
    }

    /**
     * Liefert die Werte einer Zeile des Zahlungsplans in der Reihenfolge von
     * PERIOD_COL_NAMES.
     *
     * @param period Die Rate, deren Werte geliefert werden.
     * @return Nummer (Integer), Monat (YearMonth), dann Rate, Zinsen, Tilgung,
     *         Restschuld und Zinsen gesamt (Double).
     */
    public static Object[] getRowValues(RepaymentPeriod period) {
        return new Object[] { period.getNumber(), period.getMonth(), period.getRate(), period.getInterest(),
                              period.getRepayment(), period.getRemainingDebt(), period.getInterestTotal() };
    }

    /**
     * Formatiert einen Geldbetrag, z.B. "10.000,00 €".
     *
     * @param amount Der Betrag.
     * @return Der formatierte Betrag mit Währung.
     */
    public String formatMoney(double amount) {
        // Same number format as the table plus the currency sign, e.g. 1234.5 gives "1.234,50 €".
        return formatTableCell(amount) + " €";
    }

    /**
     * Formatiert einen Zinssatz, z.B. "3,5".
     *
     * @param interestPercent Der Zinssatz in Prozent.
     * @return Der formatierte Zinssatz ohne Prozentzeichen.
     */
    public String formatInterest(double interestPercent) {
        // Uses the default number format, with at most three decimal places and no trailing zeros,
        // so 3.5 gives "3,5".
        return NumberFormat.getNumberInstance(Locale.GERMANY).format(interestPercent);
    }

    /**
     * Formatiert einen Wert für eine Zelle der Zahlungsplan-Tabelle.
     *
     * @param value Der Wert aus getRowValues.
     * @return Beträge wie "1.234,56", Monate wie "01.2027", sonstige Werte per toString.
     */
    public String formatTableCell(Object value) {
        String text;
        if (value instanceof Double) {
            // German locale: dot for grouping, comma for decimals, always two decimals, so 1234.5
            // gives "1.234,50".
            text = String.format(Locale.GERMANY, "%,.2f", value);
        }
        else if (value instanceof YearMonth) {
            text = ((YearMonth) value).format(MONTH_FORMAT);
        }
        else {
            // Covers the rate number (Integer), which is shown as plain digits.
            text = value.toString();
        }
        return text;
    }

    /**
     * Zeigt den Tab "Druckvorschau" an.
     */
    public void showPrintPreviewTab() {
        showTab(previewTab);
    }

    /**
     * Zeigt den Tab "Seite einrichten" an.
     */
    public void showPageSetupTab() {
        showTab(pageSetupTab);
    }

    /**
     * Zeigt den Tab "Drucken" an.
     */
    public void showPrintTab() {
        showTab(printTab);
    }

    /**
     * Schließt den Tab "Seite einrichten".
     */
    public void closePageSetupTab() {
        tabPane.getTabs().remove(pageSetupTab);
    }

    /**
     * Schließt den Tab "Drucken".
     */
    public void closePrintTab() {
        tabPane.getTabs().remove(printTab);
    }

    /**
     * Zeigt eine Fehlermeldung in einem Dialog an.
     *
     * @param message Die Fehlermeldung.
     */
    public void showErrorDlg(String message) {
        Alert alert = new Alert(AlertType.ERROR, message);
        alert.setTitle("Fehler");
        // Removes the default header so that the dialog shows only the message.
        alert.setHeaderText(null);
        // show() does not wait for the user to close the dialog.
        alert.show();
    }

    // ---------------------------------------------------------------------------------------------------------------------------- private-Methoden:

    /**
     * Berechnet aus den Eingaben den Zahlungsplan, zeigt ihn in der
     * Zahlungstabelle an und übergibt ihn für die Druckausgabe. Bei ungültigen
     * Eingaben bleiben Tabelle und Druckdaten unverändert.
     */
    private void doCalculate() {
        // Any InvalidInputException is thrown before the table is changed, so bad input leaves
        // both the table and the print data as they were.
        try {
            double creditAmount = parseNumber(fldCreditAmount, "Kreditsumme:");
            double interestPercent = parseNumber(fldInterestPercent, "Sollzins:");
            double monthlyRate = parseNumber(fldMonthlyRate, "Monatliche Rate:");
            // null when no date is chosen.
            LocalDate firstRate = pickerFirstRate.getValue();
            if (firstRate == null) {
                throw new InvalidInputException("Erste Rate: Ungültiges Datum");
            }
            CreditData creditData = new CreditData(creditAmount, interestPercent, monthlyRate, YearMonth.from(firstRate));
            // The table is filled before the print data is handed over; both get the same list of
            // periods.
            paymentTable.getItems().setAll(creditData.getPeriods());
            printMngr.setCreditData(creditData);
        }
        catch (InvalidInputException iie) {
            showErrorDlg(iie.getMessage());
        }
    }

    /**
     * Liest eine Zahl im deutschen Format (z.B. "10.000,00" oder "3,5") aus
     * einem Eingabefeld.
     *
     * @param numberTextField Das Eingabefeld.
     * @param labelText Die Beschriftung des Feldes für die Fehlermeldung.
     * @return Die gelesene Zahl.
     * @throws InvalidInputException Wenn der Text keine Zahl ist.
     */
    private static double parseNumber(TextField numberTextField, String labelText) throws InvalidInputException {
        // Spaces around the number are accepted.
        String text = numberTextField.getText().trim();
        ParsePosition position = new ParsePosition(0);
        // This parse does not throw; on failure it returns null. Grouping dots are accepted, so
        // "1.000" gives 1000. An empty field is rejected.
        Number number = NumberFormat.getNumberInstance(Locale.GERMANY).parse(text, position);
        // Die Zahl muss den ganzen Text einnehmen
        if (number == null || position.getIndex() != text.length()) {
            throw new InvalidInputException(labelText + " Ungültige Zahl");
        }
        return number.doubleValue();
    }

    /**
     * Fügt einen Tab hinzu, falls er nicht geöffnet ist, und wählt ihn aus.
     *
     * @param tab Der anzuzeigende Tab.
     */
    private void showTab(Tab tab) {
        // The contains check keeps each tab in the list only once, and puts a closed tab back in.
        if (!tabPane.getTabs().contains(tab)) {
            tabPane.getTabs().add(tab);
        }
        tabPane.getSelectionModel().select(tab);
    }
}
