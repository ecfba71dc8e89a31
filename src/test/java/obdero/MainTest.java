package obdero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Pagination;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Klasse MainTest: Testet die Berechnung des Zahlungsplans und die
 * Druckvorschau über das Hauptfenster.
 *
 */
class MainTest {

    /**
     * Startet das Programm.
     *
     * @throws Exception Wenn das Hauptfenster nicht erscheint.
     */
    @BeforeAll
    static void startProgram() throws Exception {
        Gui.start();
    }

    /**
     * "Berechnen" füllt die Zahlungstabelle; ungültige Eingaben zeigen einen
     * Fehlerdialog und lassen die Tabelle unverändert.
     *
     * @throws Exception Bei Fehlern im FX-Thread.
     */
    @Test
    void calculation() throws Exception {
        Gui.call(() -> {
            // 1000 at 12 % with a rate of 100 gives 11 rows. The first row has 10.00 interest,
            // 90.00 repayment and 910.00 remaining debt.
            Gui.calculate("1.000", "12", "100");
            TableView<?> table = Gui.find(TableView.class, tableView -> true);
            assertEquals(11, table.getItems().size());
            // Columns 3 to 5 are interest, repayment and remaining debt, in the order of
            // PERIOD_COL_NAMES.
            assertEquals("10,00", table.getColumns().get(3).getCellData(0));
            assertEquals("90,00", table.getColumns().get(4).getCellData(0));
            assertEquals("910,00", table.getColumns().get(5).getCellData(0));
            assertEquals("0,00", table.getColumns().get(5).getCellData(10));

            Gui.calculate("", "12", "100");
            assertEquals("Kreditsumme: Ungültige Zahl", Gui.closeErrorDlg());
            // A rate of 10 only equals the first month's interest of 10.00, so it is rejected.
            Gui.calculate("1.000", "12", "10");
            assertTrue(Gui.closeErrorDlg().startsWith("Die monatliche Rate muss höher sein"));
            // After the two failed inputs, the table still holds the plan from the first
            // calculation.
            assertEquals(11, table.getItems().size());
            return null;
        });
    }

    /**
     * "Druckvorschau" zeigt den Zahlungsplan auf den Seiten, die für A4 mit
     * 20 mm Rand nötig sind: 139 Raten, 44 Zeilen auf der ersten und 49 auf
     * den weiteren Seiten ergeben 3 Seiten.
     *
     * @throws Exception Bei Fehlern im FX-Thread.
     */
    @Test
    void preview() throws Exception {
        Gui.call(() -> {
            // 44 + 49 = 93 rows is too few and 44 + 2 * 49 = 142 is enough for 139 rates, so there
            // are 3 pages.
            Gui.calculate("10.000", "6", "100");
            Gui.press("Druckvorschau");
            assertEquals("Druckvorschau", Gui.selectedTab().getText());
            assertEquals(3, Gui.find(Pagination.class, pagination -> true).getPageCount());
            return null;
        });
    }
}
