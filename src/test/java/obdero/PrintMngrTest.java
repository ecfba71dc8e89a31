package obdero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javafx.scene.control.Pagination;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Klasse PrintMngrTest: Testet "Seite einrichten" und den Druck über die Tabs
 * "Druckvorschau" und "Drucken" auf die PDF-Druckerwarteschlange
 * (stubs/pdf-printer.sh).
 *
 */
class PrintMngrTest {

    /**
     * [^s] excludes the /Pages tree object, so only single page objects are counted.
     */
    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page[^s]"); // Ein Seitenobjekt im PDF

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
     * "Jetzt drucken" druckt die eingegebenen Seiten mit der eingestellten
     * Kopienanzahl; eine ungültige Seitenangabe zeigt einen Fehlerdialog.
     *
     * @throws Exception Bei Fehlern im FX-Thread oder beim Lesen der Dateien.
     */
    @Test
    void print() throws Exception {
        // One second earlier, so that files with coarse file timestamps are still counted as new.
        long startTime = System.currentTimeMillis() - 1000;
        Gui.call(() -> {
            Gui.calculate("10.000", "6", "100"); // 3 Seiten
            Gui.press("Druckvorschau");
            Gui.press("Drucken");
            Gui.field("Zu druckende Seiten:").setText("1,x");
            Gui.press("Jetzt drucken");
            assertEquals("Zu druckende Seiten: Ungültige Seitennummer", Gui.closeErrorDlg());
            assertEquals("Drucken", Gui.selectedTab().getText());

            // The reversed range covers pages 2 and 3, so the PDF is expected to have 2 pages.
            Gui.field("Zu druckende Seiten:").setText("3-2");
            // Raises the copy count by one, to 2.
            Gui.find(Spinner.class, spinner -> true).increment(); // 2 Kopien
            Gui.press("Jetzt drucken");
            assertFalse(Gui.isTabOpen("Drucken"));
            assertEquals("Druckvorschau", Gui.selectedTab().getText());
            return null;
        });

        // CUPS druckt im Hintergrund: auf das PDF warten
        int pageCount = 0;
        // Waits up to 60 * 500 ms = 30 s for a complete PDF.
        for (int i = 0; i < 60 && pageCount != 2; i++) {
            Thread.sleep(500);
            pageCount = countPdfPages(new File(System.getProperty("user.home"), "PDF"), startTime);
        }
        // The copies do not multiply the pages in the PDF; the copy count is checked in the job
        // file below.
        assertEquals(2, pageCount);
        // Die Kopienanzahl steht im Druckauftrag, den CUPS aufbewahrt
        File[] jobFiles = new File("/var/spool/cups").listFiles(file -> file.getName().matches("d\\d+-001") && file.lastModified() >= startTime);
        assertEquals(1, jobFiles.length);
        // ISO-8859-1 maps every byte to a character, so binary job data can be read without
        // decoding errors.
        assertTrue(Files.readString(jobFiles[0].toPath(), StandardCharsets.ISO_8859_1).contains("/NumCopies 2"));
    }

    /**
     * "Übernehmen" in "Seite einrichten" rechnet die Druckvorschau mit den
     * eingegebenen Rändern (auch mit Nachkommastellen) und der Ausrichtung
     * neu; ein zu kleiner Druckbereich zeigt einen Fehlerdialog.
     *
     * @throws Exception Bei Fehlern im FX-Thread.
     */
    @Test
    void pageSetup() throws Exception {
        Gui.call(() -> {
            // 142 rates of 7 plus a last one of 6. 44 + 2 * 49 = 142 is one row short, so 4 pages.
            Gui.calculate("1.000", "0", "7"); // 143 Raten: mit 20 mm Rand 44 + 3 * 49 Zeilen
            Gui.press("Druckvorschau");
            assertEquals(4, Gui.find(Pagination.class, pagination -> true).getPageCount());
            // 47 + 52 = 99 is too few and 47 + 2 * 52 = 151 is enough for 143 rates, so 3 pages.
            applyPageSetup("12.5", "12.5", "Hochformat"); // 47 + 2 * 52 Zeilen
            assertFalse(Gui.isTabOpen("Seite einrichten"));
            assertEquals("Druckvorschau", Gui.selectedTab().getText());
            assertEquals(3, Gui.find(Pagination.class, pagination -> true).getPageCount());
            // 30 + 3 * 34 = 132 is too few and 30 + 4 * 34 = 166 is enough, so 5 pages.
            applyPageSetup("12.5", "12.5", "Querformat"); // 30 + 4 * 34 Zeilen
            assertEquals(5, Gui.find(Pagination.class, pagination -> true).getPageCount());

            applyPageSetup("20", "100", "Hochformat");
            assertEquals("Der eingestellte Druckbereich ist zu klein!", Gui.closeErrorDlg());
            applyPageSetup("20", "20", "Hochformat");
            // 4 pages again, the same as with the first setup at 20 mm margins.
            assertEquals(4, Gui.find(Pagination.class, pagination -> true).getPageCount());
            return null;
        });
    }

    /**
     * Öffnet "Seite einrichten", gibt Ränder und Ausrichtung ein und drückt
     * "Übernehmen" (im FX-Thread aufrufen).
     *
     * @param marginTopBottom Der obere und untere Rand in mm.
     * @param marginLeftRight Der linke und rechte Rand in mm.
     * @param orientation "Hochformat" oder "Querformat".
     */
    private static void applyPageSetup(String marginTopBottom, String marginLeftRight, String orientation) {
        Gui.press("Seite einrichten");
        Gui.field("Oben:").setText(marginTopBottom);
        Gui.field("Unten:").setText(marginTopBottom);
        Gui.field("Links:").setText(marginLeftRight);
        Gui.field("Rechts:").setText(marginLeftRight);
        Gui.press(orientation);
        Gui.press("Übernehmen");
    }

    /**
     * Zählt die Seiten des fertig geschriebenen PDFs, das seit dem Zeitpunkt
     * im Verzeichnis entstanden ist.
     *
     * @param directory Das Verzeichnis der PDFs.
     * @param startTime Der Zeitpunkt in Millisekunden.
     * @return Die Seitenanzahl oder 0, wenn kein solches PDF fertig ist.
     * @throws Exception Beim Lesen der Datei.
     */
    private static int countPdfPages(File directory, long startTime) throws Exception {
        File[] pdfFiles = directory.listFiles(file -> file.getName().endsWith(".pdf") && file.lastModified() >= startTime);
        // Gives 0 unless exactly one new PDF exists, so the caller keeps waiting.
        if (pdfFiles == null || pdfFiles.length != 1) {
            return 0;
        }
        String content = Files.readString(pdfFiles[0].toPath(), StandardCharsets.ISO_8859_1);
        // A trailing %%EOF marks the file as fully written; before that the count is 0.
        return content.trim().endsWith("%%EOF") ? (int) PDF_PAGE.matcher(content).results().count() : 0;
    }
}
