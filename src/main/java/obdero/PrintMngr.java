package obdero;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.print.Collation;
import javafx.print.JobSettings;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PaperSource;
import javafx.print.PrintColor;
import javafx.print.PrintSides;
import javafx.print.Printer;
import javafx.print.PrinterAttributes;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * Klasse PrintMngr: Verwaltet die Dialoge für "Seite einrichten", die
 * Druckansicht und den Druck.
 *
 */
public class PrintMngr {

    /**
     * Column widths in points. The index matches the columns of Main.PERIOD_COL_NAMES and
     * Main.getRowValues.
     */
    private static final double[] colWidths = { 30.0, 50.0, 70.0, 70.0, 70.0, 85.0, 85.0 }; // Tabellenspaltenbreiten in Points
    private static final Paper DEFAULT_PAPER = Paper.A4;                                     // Voreingestellte Papiergröße
    private static final double DEFAULT_MARGIN_MM = 20.0;                                    // Voreingestellter Seitenrand in mm
    private static final double FONT_SIZE_TITLE = 18.0;                                      // Schriftgröße der Überschrift
    private static final double FONT_SIZE_TEXT = 12.0;                                       // Schriftgröße des Fließtextes
    private static final double FONT_SIZE_FOOTER = 8.0;                                      // Schriftgröße der Fußzeile
    private static final double X1_INFO_LINES = 180.0;                                       // X für Kreditsumme- und Zinssatz-Texte
    private static final double Y_INFO_LINE1 = 40.0;                                         // Y für die erste Zeile der Kreditinformationen
    private static final double Y_INFO_LINE2 = 54.0;                                         // Y für die zweite Zeile der Kreditinformationen
    private static final double Y_TABLE_FIRST_PAGE = 65.0;                                   // Anfangs-Y für die Zahlungsplan-Tabelle
    private static final double H_TABLE_HEADER = 20.0;                                       // Höhe der Kopfzeile der Zahlungsplan-Tabelle
    private static final double H_TABLE_ROW = 14.0;                                          // Höhe einer Tabellenzeile der Zahlungsplan-Tabelle
    private static final String LABELTEXT_PAGE_RANGES = "Zu druckende Seiten:";              // Beschriftung vor der Eingabe der zu druckenden Seitenbereiche

    // Referenzen auf andere Management-Objekte
    private Main main;

    // Allgemeine Daten
    private boolean pageSetupApplied;           // Sind die Seiteneinstellungen übernommen worden?
    /**
     * pageCnt and the two row counts are derived together in updPrintableArea.
     */
    private int pageCnt;                        // Anzahl der Seiten des Zahlungsplans
    private int firstPageRowCnt;                // Anzahl der Tabellenzeilen auf der ersten gedruckten Seite
    private int otherPageRowCnt;                // Anzahl der Tabellenzeilen auf den anderen gedruckten Seiten
    private CreditData creditData;              // Die verwalteten Kreditdaten

    // Breitenangaben in Points
    private double tableWidth;                  // Gesamtbreite der Tabelle
    private double marginLeft;                  // Linker Seitenrand
    private double marginRight;                 // Rechter Seitenrand
    private double marginTop;                   // Oberer Seitenrand
    private double marginBottom;                // Unterer Seitenrand
    private double printableWidth;              // Bedruckbare Breite
    private double printableHeight;             // Bedruckbare Höhe
    private PageOrientation pageOrientation;    // Ausrichtung der Seite (Hochformat oder Querformat)

    // Maps für Dialog "Seite einrichten"/Papier/Ausrichtung:
    private Map<String,Paper> allPaperMap;      // Alle Papierformate aller Drucker (Schlüssel: Papiername, Daten: Papier)
    // Maps für Dialog "Drucken" Papierformate/Drucker
    private Map<String,Paper> printPaperMap;    // Die vom Drucker unterstützten Papierformate (Schlüssel: Papiername, Daten: druckerspezifisches Papier)
    /**
     * Keyed by the display name shown in the matching combo box.
     */
    private Map<String,PaperSource> paperSourceMap; // Die vom Drucker unterstützten Papierquellen  (Schlüssel: lokalisierter Name, Daten: Papierquelle)
    private Map<String,PrintSides> printSidesMap;   // Die vom Drucker unterstützten Druckmodi (Schlüssel: lokalisierter Name, Daten: Druckmodus)
    private Map<String,Printer> printerMap;     // Die Namen der verfügbaren Drucker und die zugehörigen Printer-Objekte

    // Dialog "Seite einrichten":
    private GridPane pageSetupPane;
    private RadioButton btnPortrait;           // Auswahl: Hochformat
    private RadioButton btnLandscape;          // Auswahl: Querformat
    private TextField fldMarginBottom;
    private TextField fldMarginLeft;
    private TextField fldMarginRight;
    private TextField fldMarginTop;

    // Eingabe der zu druckenden Seiten und Druckvorschau:
    private TextField fldPageRanges;
    private BorderPane previewPane;

    // Dialog "Drucken":
    private GridPane printPane;
    private CheckBox btnCollated;               // Button zum Steuern, ob die Druckkopien sortiert werden sollen
    private ComboBox<String> comboPrinterName;  // Auswahlliste der Druckernamen
    private ComboBox<String> comboPrintPaperName;  // Auswahlliste der Papiernamen für den Drucker
    private ComboBox<String> comboPagePaperName; // Auswahlliste der Papiernamen für die Seiteneinrichtung
    private ComboBox<String> comboPaperSourceName; // Auswahlliste der Papierquellen für den Drucker
    private ComboBox<String> comboPrintSidesText; // Auswahlliste für den Druckmodus
    private Spinner<Integer> spinnerCopies;

    /**
     * Konstruktor. Erzeugt die nötigen Dialoge, Labels und Eingabefelder.
     *
     * @param main Referenz auf die Hauptklasse.
     */
    public PrintMngr(Main main) {
        this.main = main;

        // Allgemeine Daten:
        pageSetupApplied = false;
        pageCnt = 0;
        firstPageRowCnt = 0;
        otherPageRowCnt = 0;
        creditData = null;
        pageOrientation = PageOrientation.PORTRAIT;
        allPaperMap = new HashMap<>();
        printPaperMap = new HashMap<>();
        printSidesMap = new HashMap<>();
        paperSourceMap = new HashMap<>();
        printerMap = new HashMap<>();

        // The column widths add up to 30 + 50 + 70 + 70 + 70 + 85 + 85 = 460 points. Layout and
        // scaling compare against this width.
        tableWidth = 0.0; // Ermitteln, wieviel Raum die Tabelle braucht
        for (double nextColWidth : colWidths) {
            tableWidth += nextColWidth;
        }

        // Allgemeine Daten ermitteln:
        String printerName = null;                   // Name des Default-Druckers
        String paperName = null;
        Paper defaultPaper = null;
        // A TreeSet keeps the printer names sorted and free of duplicates for the combo box.
        Set<String> printerNameSet = new TreeSet<>(); // Namen aller Drucker
        Collection<Printer> printerSet = Printer.getAllPrinters();
        if (printerSet != null) {
            for (Printer printer : printerSet) {
                putPrinterTo(printerNameSet, printer);
            }
        }
        Printer defaultPrinter = Printer.getDefaultPrinter();
        if (defaultPrinter != null) {
            PageLayout defaultPrinterLayout = defaultPrinter.getDefaultPageLayout();
            if (defaultPrinterLayout != null) {
                defaultPaper = defaultPrinterLayout.getPaper();
                if (defaultPaper != null) {
                    paperName = defaultPaper.getName();
                }
            }
            // The default printer is added again in case getAllPrinters left it out. The map and
            // the TreeSet keep one entry per name.
            putPrinterTo(printerNameSet, defaultPrinter);
            printerName = defaultPrinter.getName();
        }
        if (paperName == null) {
            paperName = DEFAULT_PAPER.getName();
        }

        // Allgemeines Panel "Druckvorschau":
        Button btnSetup = new Button("Seite einrichten");
        Button btnPrint = new Button("Drucken");
        HBox buttonBox = new HBox(5.0, btnSetup, btnPrint);
        HBox.setMargin(btnSetup, new Insets(5.0, 0., 5.0, 5.0));
        HBox.setMargin(btnPrint, new Insets(5.0, 5.0, 5.0, 0.));
        previewPane = new BorderPane();
        previewPane.setTop(buttonBox);
        btnSetup.setOnAction((ActionEvent event) -> {
            main.showPageSetupTab();
        });
        btnPrint.setOnAction((ActionEvent event) -> {
            showPrintPane();
        });

        // Allgemeines Panel "Seite einrichten":
        pageSetupPane = new GridPane();
        pageSetupPane.setHgap(10.0);
        pageSetupPane.setVgap(10.0);
        pageSetupPane.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));

        // Panel "Papier" (Format und Ausrichtung, nur für das Panel "Seite einrichten")
        GridPane paperPane = new GridPane();
        paperPane.setHgap(10.0);
        paperPane.setVgap(10.0);
        paperPane.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
        paperPane.add(new Label("Größe:"), 0, 0);
        ObservableList<String> paperNameList = FXCollections.observableArrayList();
        // allPaperMap was filled by the putPrinterTo calls above, so this must stay after printer
        // enumeration.
        paperNameList.addAll(allPaperMap.keySet()); // Alle verfügbaren Papiertypen aller Drucker
        try {
            Collections.sort(paperNameList);
        } catch (ClassCastException cse) {
            // Sortieren nicht möglich: Liste unsortiert lassen
        }
        comboPagePaperName = new ComboBox<>(paperNameList);
        // The name may not be in the list, for example the A4 fallback when no printer offers it.
        // getSelectedPaper then returns null for it.
        comboPagePaperName.setValue(paperName); // Das Standardpapier
        paperPane.add(comboPagePaperName, 1, 0, 2, 1);
        paperPane.add(new Label("Ausrichtung:"), 0, 1);
        ToggleGroup group = new ToggleGroup();
        btnPortrait = new RadioButton("Hochformat");
        btnPortrait.setToggleGroup(group);
        btnPortrait.setSelected(true);
        paperPane.add(btnPortrait, 1, 1, 1, 1);
        btnLandscape = new RadioButton("Querformat");
        btnLandscape.setToggleGroup(group);
        paperPane.add(btnLandscape, 2, 1, 1, 1);
        TitledPane titlePaperPane = new TitledPane("Papier", paperPane);
        titlePaperPane.setCollapsible(false);
        pageSetupPane.add(titlePaperPane, 0, 0);

        // Panel "Ränder [Millimeter]" (nur für das Panel "Seite einrichten")
        GridPane marginPane = new GridPane();
        marginPane.setHgap(10.0);
        marginPane.setVgap(10.0);
        marginPane.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));

        Label lblMarginTop = new Label("Oben:");
        marginPane.add(lblMarginTop, 1, 0);
        GridPane.setHalignment(lblMarginTop, HPos.RIGHT);
        String marginTextMm = String.valueOf(DEFAULT_MARGIN_MM);
        fldMarginTop = new TextField(marginTextMm);
        marginPane.add(fldMarginTop, 2, 0);
        GridPane.setHalignment(fldMarginTop, HPos.LEFT);

        Label lblMarginLeft = new Label("Links:");
        marginPane.add(lblMarginLeft, 0, 1);
        GridPane.setHalignment(lblMarginLeft, HPos.RIGHT);
        fldMarginLeft = new TextField(marginTextMm);
        marginPane.add(fldMarginLeft, 1, 1);
        GridPane.setHalignment(fldMarginLeft, HPos.LEFT);

        Label lblMarginRight = new Label("Rechts:");
        marginPane.add(lblMarginRight, 2, 1);
        GridPane.setHalignment(lblMarginRight, HPos.RIGHT);
        fldMarginRight = new TextField(marginTextMm);
        marginPane.add(fldMarginRight, 3, 1);
        GridPane.setHalignment(fldMarginRight, HPos.LEFT);

        Label lblMarginBottom = new Label("Unten:");
        marginPane.add(lblMarginBottom, 1, 2);
        GridPane.setHalignment(lblMarginBottom, HPos.RIGHT);
        fldMarginBottom = new TextField(marginTextMm);
        marginPane.add(fldMarginBottom, 2, 2);
        GridPane.setHalignment(fldMarginBottom, HPos.LEFT);

        marginPane.getColumnConstraints().add(new ColumnConstraints());
        for (int i = 1; i < 4; i++) {
            // The first column takes its natural width. Columns 1 to 3 are fixed at 70 pixels to
            // line up the margin fields.
            marginPane.getColumnConstraints().add(new ColumnConstraints(70.0));
        }
        TitledPane titleMarginPane = new TitledPane("Ränder [Millimeter]", marginPane);
        titleMarginPane.setCollapsible(false);
        pageSetupPane.add(titleMarginPane, 0, 1);

        // "Übernehmen"-Button für das Panel "Seite einrichten":
        Button btnApply = new Button("Übernehmen");
        btnApply.setOnAction((ActionEvent event) -> {
            doApplyPageSetup();
        });
        pageSetupPane.add(btnApply, 0, 2);

        // Panel "Drucken"

        printPane = new GridPane();
        printPane.setHgap(10.0);
        printPane.setVgap(10.0);
        printPane.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
        printPane.add(new Label("Drucker:"), 0, 0);
        comboPrinterName = new ComboBox<>();
        comboPrinterName.getItems().addAll(printerNameSet);
        if (printerName != null) {
            comboPrinterName.setValue(printerName); // Der Standarddrucker
        }
        comboPrinterName.setOnAction((ActionEvent event) -> {
            updPrinterAttrs();
        });
        printPane.add(comboPrinterName, 1, 0);

        printPane.add(new Label("Papier:"), 0, 1);
        comboPrintPaperName = new ComboBox<>();
        printPane.add(comboPrintPaperName, 1, 1);

        printPane.add(new Label("Papierquelle:"), 0, 2);
        comboPaperSourceName = new ComboBox<>();
        printPane.add(comboPaperSourceName, 1, 2);

        printPane.add(new Label("Beidseitiger Druck:"), 0, 3);
        comboPrintSidesText = new ComboBox<>();
        printPane.add(comboPrintSidesText, 1, 3);

        printPane.add(new Label(LABELTEXT_PAGE_RANGES), 0, 4);
        fldPageRanges = new TextField();
        fldPageRanges.setEditable(true);
        fldPageRanges.setPromptText("alle");
        printPane.add(fldPageRanges, 1, 4);
        GridPane.setConstraints(fldPageRanges, 1, 4, 1, 1, HPos.LEFT, VPos.CENTER, Priority.SOMETIMES, Priority.NEVER);

        printPane.add(new Label("Kopien:"), 0, 5);
        // Minimum, maximum and initial value are all 1. updPrinterAttrs raises the maximum to the
        // printer's limit.
        spinnerCopies = new Spinner<>(1, 1, 1);
        spinnerCopies.setEditable(true);
        spinnerCopies.setPrefWidth(70.0);
        // The collation checkbox depends on the copy count, so it is re-evaluated on every change.
        spinnerCopies.valueProperty().addListener(prop -> {
            updCollationDisable();
        });
        printPane.add(spinnerCopies, 1, 5);

        btnCollated = new CheckBox("Sortieren");
        printPane.add(btnCollated, 1, 6);

        Separator separator = new Separator(Orientation.HORIZONTAL);
        printPane.add(separator, 0, 7);
        GridPane.setConstraints(separator, 0, 7, 2, 1, HPos.CENTER, VPos.CENTER, Priority.ALWAYS, Priority.NEVER);

        Button btnPrintNow = new Button("Jetzt drucken");
        btnPrintNow.setOnAction((ActionEvent event) -> {
            doPrint();
        });
        printPane.add(btnPrintNow, 0, 8, 2, 1);
        GridPane.setHalignment(btnPrintNow, HPos.LEFT);

        // 20 mm converted to points (1/72 inch): 20 / 25.4 * 72 = 56.69. All four margins start
        // equal.
        marginLeft = DEFAULT_MARGIN_MM / 25.4 * 72.0;
        marginRight = marginLeft;
        marginTop = marginLeft;
        marginBottom = marginLeft;
        // Margins must be set before updPrintableArea. updPrinterAttrs needs the combo boxes above
        // and the selected default printer.
        updPrintableArea(defaultPaper);
        updPrinterAttrs();

        // Nun die Papierauswahl für den Drucker noch auf einen zulässigen Wert setzen
        if (!comboPrintPaperName.getItems().contains(paperName)) {
            paperName = ""; // Wenn das Papier nicht gefunden wurde, darf keines ausgewählt sein!
        }
        comboPrintPaperName.setValue(paperName);
    }

    /**
     * Ermittelt die Anzahl der Seiten des aktuellen Zahlungsplans.
     *
     * @return Die Seitenanzahl.
     */
    public int getPageCount() {
        return pageCnt;
    }


    /**
     * Holt das Pane für "Seite einrichten".
     *
     * @return Das Pane für "Seite einrichten".
     */
    public Pane getPageSetupPane() {
        return pageSetupPane;
    }

    /**
     * Holt das Pane für die Druckvorschau.
     *
     * @return Das Pane für die Druckvorschau.
     */
    public Pane getPreviewPane() {
        return previewPane;
    }

    /**
     * Holt das Pane für "Drucken".
     *
     * @return Das Pane für "Drucken".
     */
    public Pane getPrintPane() {
        return printPane;
    }

    /**
     * Setzt die Kreditdaten bei Änderungen in der Zahlungstabelle.
     *
     * @param creditData Die Daten für die Druckausgabe.
     */
    public void setCreditData(CreditData creditData) {
        this.creditData = creditData;

        // Die Änderung muss in der Vorschau sichtbar werden:
        updPreview(getSelectedPaper(comboPagePaperName));
    }

    // ---------------------------------------------------------------------------------------------------------------------------- private-Methoden:

    /**
     * Übernimmt die Einstellungen aus dem Dialog "Seite einrichten".
     * Dabei wird geprüft, ob das angegebene Format für das Drucken
     * verwendet werden kann; die Werte werden in jedem Fall übernommen.
     */
    private void doApplyPageSetup() {
        String paperName = null;
        Paper paper = getSelectedPaper(comboPagePaperName);
        if (paper != null) {
            paperName = paper.getName();
        }
        PageOrientation pageOrientation = PageOrientation.PORTRAIT;
        if (btnLandscape.isSelected()) {
            pageOrientation = PageOrientation.LANDSCAPE;
        }
        double marginLeft = parseMargin(fldMarginLeft, this.marginLeft);
        double marginRight = parseMargin(fldMarginRight, this.marginRight);
        double marginTop = parseMargin(fldMarginTop, this.marginTop);
        double marginBottom = parseMargin(fldMarginBottom, this.marginBottom);

        // Zeigt ggf. eine Fehlermeldung an
        checkPageLayout(paper, pageOrientation, marginLeft, marginRight, marginTop, marginBottom);

        // Daten übernehmen:
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.pageOrientation = pageOrientation;
        // Marked as applied even when checkPageLayout rejected the values. The dialog only warns,
        // and doPrint checks again before printing.
        pageSetupApplied = true; // Auf jeden Fall, auch wenn die Werte nicht stimmten.

        // Papierformat auch in die Liste für die Druckseiteneinrichtung übernehmen
        // und auswählen
        if (paperName == null) {
            paperName = "";
        }
        // The printer combo gets the page setup paper only if the current printer supports it.
        // Otherwise the selection is emptied.
        if (!comboPrintPaperName.getItems().contains(paperName)) {
            paperName = ""; // Wenn das Papier nicht gefunden wurde, darf keines ausgewählt sein!
        }
        comboPrintPaperName.setValue(paperName);

        updPreview(paper);                  // Vorschau aktualisieren
        main.closePageSetupTab();           // Tab "Seite einrichten" schließen
        main.showPrintPreviewTab();         // Zur Druckvorschau wechseln
    }

    /**
     * Führt den Druck anhand der im Dialog eingestellten Druckparameter aus.
     */
    private void doPrint() {
        // Nothing to print, so it returns without a message.
        if (pageCnt <= 0 || getRepaymentPeriodCnt() <= 0) {
            return;
        }

        Printer printer = getSelectedPrinter();
        if (printer != null) {
            PrinterJob job = null;
            try {
                Paper paper = printPaperMap.get(comboPrintPaperName.getValue()); // Das druckerspezifische Papier

                boolean printed = false;
                boolean ok = true;
                // The size check runs only after "Seite einrichten" has been applied at least
                // once. Before that, printing proceeds with the constructor defaults unchecked.
                if (pageSetupApplied) {
                    ok = checkPageLayout(paper, pageOrientation, marginLeft, marginRight, marginTop, marginBottom);
                }
                if (ok) {
                    PageLayout pageLayout = null;
                    if (printer != null) {
                        job = PrinterJob.createPrinterJob(printer);
                        if (paper != null) {
                            // For landscape the margins go into createPageLayout with left/right
                            // and top/bottom exchanged. updPrintableArea and checkPageLayout use
                            // them in the given order, so the page count depends on keeping these
                            // in step.
                            if (pageOrientation.equals(PageOrientation.LANDSCAPE)
                             || pageOrientation.equals(PageOrientation.REVERSE_LANDSCAPE)) {
                                pageLayout = printer.createPageLayout(paper,
                                        pageOrientation, marginRight, marginLeft, marginBottom, marginTop);
                            }
                            else {
                                pageLayout = printer.createPageLayout(paper,
                                        pageOrientation, marginLeft, marginRight, marginTop, marginBottom);
                            }
                        }
                    }
                    else {
                        job = PrinterJob.createPrinterJob();
                    }

                    // Papiernamen auch in die Liste für die Seiten-Einrichtung übernehmen
                    if (paper != null) {
                        String paperName = paper.getName();
                        if (paperName != null) {
                            comboPagePaperName.setValue(paperName);
                        }
                        updPreview(paper);
                    }

                    JobSettings jobSettings = job.getJobSettings();
                    if (jobSettings != null) {
                        jobSettings.setJobName("ObdeRo");  // Der Name des Jobs
                        jobSettings.setCopies(spinnerCopies.getValue()); // Anzahl der Kopien
                        jobSettings.setCollation(btnCollated.isSelected() ? Collation.COLLATED : Collation.UNCOLLATED);
                        // Papierquelle und Druckmodus wie in den Auswahllisten gewählt
                        PaperSource paperSource = paperSourceMap.get(comboPaperSourceName.getValue());
                        if (paperSource != null) {
                            jobSettings.setPaperSource(paperSource);
                        }
                        PrintSides printSides = printSidesMap.get(comboPrintSidesText.getValue());
                        if (printSides != null) {
                            jobSettings.setPrintSides(printSides);
                        }
                        jobSettings.setPrintColor(PrintColor.MONOCHROME);
                        if (pageLayout != null) {   // Das Druckerlayout für den Job setzen
                            jobSettings.setPageLayout(pageLayout);
                        }
                    }

                    boolean anyPageRangeOk = false;
                    PageRange[] pageRanges = parsePageRanges();
                    if (pageRanges != null && pageRanges.length > 0) {
                        anyPageRangeOk = true;
                        // Entsprechend der ausgewälten Seitenbereiche drucken
                        Canvas pageContent;
                        // Runs over all pages until createPageContent returns null. Each page is
                        // printed at most once, even when several ranges cover it, because of the
                        // break below.
                        for (int pageIndex = 0;; pageIndex++) {
                            // Dann die Seiten erzeugen und in den druckbaren Bereich malen
                            pageContent = createPageContent(pageIndex);
                            if (pageContent == null) {
                                break; // Wenn keine weiteren Inhalte kommen, sind wir fertig
                            }
                            // Seitenbereiche zählen die Seiten ab 1
                            for (PageRange pageRange : pageRanges) {
                                // Ranges count from 1, pageIndex from 0.
                                if (pageIndex + 1 >= pageRange.getStartPage() && pageIndex + 1 <= pageRange.getEndPage()) {
                                    if (pageLayout != null) {
                                        printed |= job.printPage(pageLayout, pageContent);
                                    }
                                    else {
                                        printed |= job.printPage(pageContent);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // No ranges given (empty, "*", "all" or "alle") means every page is printed.
                    if (!anyPageRangeOk) {
                        Canvas pageContent;
                        for (int pageIndex = 0;; pageIndex++) {
                            // Dann die Seiten erzeugen und in den druckbaren Bereich malen
                            pageContent = createPageContent(pageIndex);
                            if (pageContent == null) {
                                break; // Wenn keine weiteren Inhalte kommen, sind wir fertig
                            }
                            if (pageLayout != null) {
                                printed |= job.printPage(pageLayout, pageContent);
                            }
                            else {
                                printed |= job.printPage(pageContent);
                            }
                        }
                    }
                }
                // The job is ended only if at least one page went out. Clearing job keeps the
                // finally block from cancelling the ended job. Any unfinished job is cancelled
                // there.
                if (printed) {
                    job.endJob();
                    job = null;
                    main.closePrintTab();               // Tab "Drucken" schließen
                    main.showPrintPreviewTab();         // Zur Druckvorschau wechseln
                }
            }
            catch (IllegalStateException ise) {
                // Wird derzeit einfach ignoriert.
            }
            catch (InvalidInputException iie) {
                main.showErrorDlg(iie.getMessage());
            }
            finally {
                // Einen nicht beendeten Druckauftrag abbrechen
                if (job != null) {
                    job.cancelJob();
                }
            }
        }
        else {
            main.showErrorDlg("Kein Drucker ausgewählt!");
        }
    }

    /**
     * Prüft den Druckbereich auf ausreichende Breite und Höhe für den
     * Ausdruck.
     *
     * @param paper Die zu testende Papiergröße.
     * @return true bei ausreichend großem Papier, false bei zu kleinem Papier.
     */
    private boolean checkPageLayout(Paper paper, PageOrientation pageOrientation,
                                    double marginLeft, double marginRight, double marginTop, double marginBottom) {
        // Shows an error dialog for each failure case. doApplyPageSetup ignores the result,
        // doPrint stops on false.
        boolean result = false;

        if (paper != null) {
            double pageWidth = paper.getWidth();
            double pageHeight = paper.getHeight();
            if (pageOrientation.equals(PageOrientation.LANDSCAPE)
             || pageOrientation.equals(PageOrientation.REVERSE_LANDSCAPE)) {
                // In landscape the paper's width and height swap roles. Paper dimensions are in
                // points, like the margins.
                pageHeight = paper.getWidth();
                pageWidth = paper.getHeight();
            }
            double printableWidthTest = pageWidth - marginLeft - marginRight;
            double printableHeightTest = pageHeight - marginTop - marginBottom;
            // A quarter of the table width, 460 / 4 = 115 points. Narrower areas are rejected even
            // though drawing would scale down further. The height check only ensures room for the
            // 65-point title block.
            final double MINIMUM_PRINTABLE_WIDTH = tableWidth / 4.0;
            if (printableWidthTest >= MINIMUM_PRINTABLE_WIDTH && printableHeightTest >= Y_TABLE_FIRST_PAGE) {
                result = true;
            }
            else {
                main.showErrorDlg("Der eingestellte Druckbereich ist zu klein!");
            }
        }
        else {
            main.showErrorDlg("Keine Papiergrüße ausgewählt!");
        }

        return result;
    }

    /**
     * Erzeugt für die Druckausgabe den Inhalt für eine Seite des Zahlungsplans.
     *
     * @param pageIndex Der Seitenindex der Seite, deren Inhalt erzeugt werden
     *                  soll.
     * @return Der erzeugte Seiteninhalt oder null, wenn der Seitenindex nicht
     *         zum Zahlungsplan gehört.
     */
    private Canvas createPageContent(int pageIndex) {
        Canvas canvas = null;
        // Returns null while there is no credit data, no row fits a page, or the printable area is
        // empty.
        if (pageIndex >= 0 && creditData != null && otherPageRowCnt > 0 && printableWidth > 0 && printableHeight > 0) {
            List<RepaymentPeriod> periods = creditData.getPeriods();
            if (periods != null) {
                int periodCnt = periods.size();                // Anzahl der Raten und anderer Zeiten
                int rowIdx = -1;
                if (pageIndex == 0) {
                    rowIdx = 0;
                }
                else if (pageIndex > 0) {
                    // Index of the first period on this page. Every page after the first holds
                    // otherPageRowCnt rows. With 44 and 49 rows, page index 2 starts at period 44
                    // + 1 * 49 = 93.
                    rowIdx = firstPageRowCnt + (pageIndex - 1) * otherPageRowCnt;
                }
                // An index past the last period yields null. Both print loops in doPrint rely on
                // this to end, and the preview relies on it for page indexes out of range.
                if (rowIdx >= 0 && rowIdx < periodCnt) {
                    canvas = new Canvas(printableWidth, printableHeight);
                    GraphicsContext gc = canvas.getGraphicsContext2D();
                    gc.setFill(Color.BLACK);
                    gc.setStroke(Color.BLACK);

                    // Canvas height in drawing units, which differs from printableHeight once
                    // scaling applies.
                    double effectiveHeight = printableHeight;
                    if (printableWidth < tableWidth) {
                        // Shrinks the whole page so the 460-point table fits the width.
                        // effectiveHeight is converted back to unscaled units so the footer still
                        // lands at the real bottom of the canvas.
                        double scaleRatio = printableWidth / tableWidth;
                        gc.scale(scaleRatio, scaleRatio);
                        effectiveHeight /= scaleRatio;
                    }
                    double y = 0.0;
                    int rowCntToPrint = otherPageRowCnt;        // Anzahl der zu druckenden Zeilen
                    if (pageIndex == 0) { // Nur auf der ersten Seite Überschrift und Kreditinformationen drucken
                        gc.setFont(Font.font("Helvetica", FontWeight.BOLD, FONT_SIZE_TITLE));
                        // fillText positions by the baseline, so the title baseline at y = 18
                        // keeps the 18-point text inside the canvas.
                        gc.fillText("Kreditberechnung", 0.0, FONT_SIZE_TITLE);

                        gc.setFont(Font.font("Helvetica", FontWeight.LIGHT, FONT_SIZE_TEXT));
                        gc.fillText("Kreditsumme:", 0.0, Y_INFO_LINE1);
                        gc.fillText(main.formatMoney(creditData.getCreditAmount()), X1_INFO_LINES, Y_INFO_LINE1);
                        gc.fillText("Nominaler Zinssatz (Sollzins): ", 0.0, Y_INFO_LINE2);
                        gc.fillText(main.formatInterest(creditData.getInterestPercent()) + "% pro Jahr", X1_INFO_LINES, Y_INFO_LINE2);

                        y = Y_TABLE_FIRST_PAGE;
                        // Fewer rows fit on the first page because the title and credit lines take
                        // the top 65 units.
                        rowCntToPrint = firstPageRowCnt; // Auf der ersten Seite ist weniger Platz für Tabellenzeilen
                    }
                    if (rowCntToPrint > 0) {
                        // Kopfzeile drucken:
                        gc.setFont(Font.font("Helvetica", FontWeight.BOLD, FONT_SIZE_TEXT));
                        // Moves y to the baseline of the header row. The data rows then start one
                        // header height lower.
                        y += FONT_SIZE_TEXT;
                        double x = 0.0;
                        for (int col = 0; col < Main.PERIOD_COL_NAMES.length; col++) {
                            drawTableCell(gc, x, y, col, Main.PERIOD_COL_NAMES[col]);
                            x += colWidths[col];
                        }
                        // Linie zwischen Kopfzeile und erster Datenzeile drucken
                        double yBreakLine = y + H_TABLE_HEADER / 4.0;
                        // Snaps the 0.5-wide rule to a half-unit coordinate so the thin line is
                        // drawn sharply instead of smeared over two pixel rows.
                        yBreakLine = Math.round(yBreakLine) + 0.5;
                        gc.setLineWidth(0.5);
                        gc.strokeLine(0.0, yBreakLine, x, yBreakLine);
                        // Datenzeilen drucken:
                        y += H_TABLE_HEADER;
                        gc.setFont(Font.font("Courier", FontWeight.LIGHT, FONT_SIZE_TEXT));
                        RepaymentPeriod nextPeriod;
                        Object[] nextRowValues;
                        for (int printRow = 0; printRow < rowCntToPrint && rowIdx < periodCnt; printRow++) {
                            nextPeriod = periods.get(rowIdx++);
                            nextRowValues = Main.getRowValues(nextPeriod);
                            x = 0.0;
                            for (int col = 0; col < nextRowValues.length; col++) {
                                drawTableCell(gc, x, y, col, nextRowValues[col]);
                                x += colWidths[col];
                            }
                            y += H_TABLE_ROW;
                        }
                    }

                    // Jede Seite unten mit der Erzeugerbezeichnung versehen:
                    gc.setFont(Font.font("Helvetica", FontWeight.THIN, FONT_SIZE_FOOTER));
                    gc.setTextAlign(TextAlignment.LEFT);
                    // The footer baseline sits 5 units above the bottom on every page.
                    y = effectiveHeight - 5.0;
                    gc.fillText("Berechnet und gedruckt mit ObdeRo Version 1.2, © 2015-2020 Erika Mustermann", 0.0, y);
                }
            }
        }
        return canvas;
    }

    /**
     * Erzeugt für die Druckvorschau ein Node mit den Inhalten für die Druckseite,
     * die der angegebene Seitenindex hat.
     *
     * @param pageIndex Der Seitenindex der Seite, deren Inhalt erzeugt werden
     *                  soll.
     * @return Das Pane mit dem für die Mehrseiten-Darstellung erzeugten Seiteninhalt
     *         oder null, wenn der Seitenindex nicht zum Zahlungsplan gehört.
     */
    private Node createPreviewPageNode(Integer pageIndex) {
        ScrollPane result = null;
        int pageIdx;
        Canvas canvas;
        StackPane pageNode; // Pane für den Seiteninhalt (weiß auf grauem Seitenhintergrund)

        if (pageIndex != null) {
            pageIdx = pageIndex.intValue();
            // Ohne bedruckbare Breite (Ränder breiter als das Papier) liefert createPageContent keinen Inhalt
            if (pageIdx >= 0 && pageIdx < pageCnt && printableWidth > 0.0) {
                canvas = createPageContent(pageIdx);

                // Ein innerer Pane, das Weiß als Papierfarbe und die Form des Druckbereichs enthält:
                pageNode = new StackPane(canvas);
                // The canvas sits inside the white page with the page margins around it, so the
                // preview shows the paper at one pixel per point.
                StackPane.setAlignment(canvas, Pos.BOTTOM_CENTER);
                pageNode.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
                StackPane.setMargin(canvas, new Insets(marginTop, marginRight, marginBottom, marginLeft));
                pageNode.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));

                // Ein äußerer Pane, das die Seite auf grauem Hintergrund darstellt:
                StackPane totalPage = new StackPane(pageNode);
                StackPane.setAlignment(pageNode, Pos.BOTTOM_CENTER);
                totalPage.setBackground(new Background(new BackgroundFill(Color.GRAY, CornerRadii.EMPTY, Insets.EMPTY)));
                // A 20-pixel grey border around the page.
                StackPane.setMargin(pageNode, new Insets(20.0));

                // Ein scrollbarer Pane, der die Seite enthält:
                result = new ScrollPane(totalPage);
            }
        }

        return result;
    }

    /**
     * Stellt das Format für eine Zelle der Zahlungsplan-Tabelle ein und zeichnet
     * dann den Text des angegebenen Werts.
     *
     * @param context GraphicContext, mit dem die Zeichnungen vorgenommen werden
     * @param x X-Position der Zelle
     * @param y Y-Position der Zelle
     * @param colIdx Index der Spalte, zu der die Zelle gehört.
     * @param value Wert, dessen String-Version angezeigt werden soll.
     */
    private void drawTableCell(GraphicsContext context, double x, double y, int colIdx, Object value) {
        if (value != null) {
            String text = main.formatTableCell(value);
            if (text != null) {
                if (colIdx > 0) {
                    // Einträge in den übrigen Spalten: Rechtsbündig in der
                    // Spalte ausrichten:
                    double colWidth = colWidths[colIdx];
                    context.setTextAlign(TextAlignment.RIGHT);
                    // Right-aligned at the right edge of the column. The maxWidth argument makes
                    // the text shrink to fit instead of running into the neighbouring column.
                    context.fillText(text, x + colWidth, y, colWidth);
                }
                else {
                    // Erste Spalte: Linksbündig ausgeben:
                    context.setTextAlign(TextAlignment.LEFT);
                    context.fillText(text, x, y);
                }
            }
        }
    }

    /**
     * Wenn der angegebene String leer ("") ist, dann wird null als ersatz
     * zurückgegeben (nützlich für setValue-Methoden von Comboboxen).
     *
     * @param text Der zu prüfende und ggf. zu ersetzende String.
     * @return Der ersetzte String oder der ursprüngliche String, wenn kein
     *       Leerstring vorlag.
     */
    private static String emptyToNull(String text) {
        // An empty string counts as no selection, like null.
        if (text != null && text.isEmpty()) {
            text = null;
        }
        return text;
    }

    /**
     * Ermittelt die Anzahl der Raten im aktuellen Zahlungsplan.
     *
     * @return Die Anzahl der Raten oder 0, wenn kein Zahlungsplan vorliegt oder
     *      keine Raten darin enthalten sind.
     */
    private int getRepaymentPeriodCnt() {
        int periodCnt = 0;
        if (creditData != null) {
            List<RepaymentPeriod> periods = creditData.getPeriods();
            if (periods != null) {
                periodCnt = periods.size();
            }
        }
        return periodCnt;
    }

    /**
     * Gibt das Druckerobjekt für den Namen zurück, der in der Liste der
     * ausgewählten Drucker steht.
     *
     * @return Das zum ausgewählten Druckernamen passende Druckerobjekt oder null,
     *         wenn kein Drucker ausgewählt wurde, oder wenn der ausgewählte
     *         Drucker nicht in der printerMap enthalten ist.
     */
    private Printer getSelectedPrinter() {
        Printer result = null;
        String printerName = comboPrinterName.getValue();
        if (printerName != null) {
            result = printerMap.get(printerName);
        }
        return result;
    }
    /**
     * Gibt das Papierobjekt für den Namen zurück, der für das übergebene
     * Paper-Auswahlfeld gewählt wurde.
     *
     * @param paperBox Das Auswahlfeld, aus dem der Name zu entnehmen ist.
     * @return Das zum ausgewählten Papiernamen passende Papierobjekt oder null,
     *         wenn kein Papier ausgewählt wurde, oder wenn das ausgewählte
     *         Papier nicht in der allPaperMap enthalten ist.
     */
    private Paper getSelectedPaper(ComboBox<String> paperBox) {
        Paper result = null;
        String paperName = paperBox.getValue();
        if (paperName != null) {
            // Looks the name up in allPaperMap, the papers of all printers. Null when nothing is
            // selected or the name is unknown there.
            result = allPaperMap.get(paperName);
        }
        return result;
    }

    /**
     * Liest den Millimeterwert des TextFields und wandelt ihn in Points um.
     * Das TextField zeigt danach den auf ganze Millimeter gerundeten Rand an.
     *
     * @param marginTextField Das TextField mit dem Millimeterwert des Papierrandes.
     * @param defaultMargin Der in Points angegebene Standardwert für diesen Rand,
     *                      der verwendet wird, wenn keine Zahl ermittelt wurde.
     * @return Der eingegebene Rand oder der Standardwert in Points.
     */
    private static double parseMargin(TextField marginTextField, double defaultMargin) {
        double margin = defaultMargin;
        try {
            String marginText = marginTextField.getText();
            if (marginText != null) {
                // Auch Millimeter mit Nachkommastellen wie "20.0", mit dem die Felder beginnen, werden
                // gelesen; nicht parsbarer Text behält den aktuellen Rand. Beispiel: 25 mm ergeben
                // 25 / 25.4 * 72 = 70.87 Points.
                margin = Double.parseDouble(marginText) / 25.4 * 72.0;
            }
        }
        catch (NumberFormatException nfe) {
            // Nicht parsbare Eingabe: Standardwert verwenden
        }

        // Den Rand auf ganze Millimeter gerundet anzeigen
        marginTextField.setText(String.valueOf(Math.round(margin / 72.0 * 25.4)));

        return margin;
    }

    // Methoden zum Parsen der zu druckenden Seitennummern

    /**
     * Parst eine Seitennummer aus dem übergebenen CharacterIterator.
     *
     * @param inputAsc Der CharacterIterator mit dem zu parsenden Text
     *
     * @return Die geparste Seitennummer.
     * @throws IllegalArgumentException Syntax-Fehler
     */
    private int parsePageNum(CharacterIterator inputAsc) throws IllegalArgumentException {

        int number = 0;
        char ch = skipSpaces(inputAsc);
        while (ch >= '0' && ch <= '9') {
            number = number * 10 + ch - '0';
            ch = inputAsc.next();
        }

        // No digits at all leave number at 0, which is rejected. So a letter where a number is
        // expected becomes a syntax error.
        if (number < 1) {
            throw new IllegalArgumentException();
        }
        return number;
    }

    /**
     * Parst einen Seitenbereich aus dem übergebenen CharacterIterator.
     *
     * @param inputAsc Der CharacterIterator mit dem zu parsenden Text
     *
     * @return Der Seitenbereich per PageRange oder null, wenn gar keine
     *      Eingabe bemerkt wurde, sondern gleich das Zeileende.
     *
     * @throws IllegalArgumentException Syntax-Fehler beim Parsen einer Nummer
     * @throws InvalidInputException Ungültiges Zeichen
     */
    private PageRange parsePageRange(CharacterIterator inputAsc)
        throws IllegalArgumentException, InvalidInputException {

        PageRange pageRange = null;
        char ch = skipSpaces(inputAsc);

        // At end of input no range is returned. The caller uses this null to stop.
        if (ch != CharacterIterator.DONE) {
            int pageNum1 = parsePageNum(inputAsc);
            ch = skipSpaces(inputAsc);
            if (ch == '-') {
                inputAsc.next();
                int pageNum2 = parsePageNum(inputAsc);
                // Ranges written backwards are reordered, so "5-3" prints pages 3 to 5. Equal ends
                // give a single page.
                if (pageNum1 < pageNum2) {
                    pageRange = new PageRange(pageNum1, pageNum2);
                }
                else {
                    pageRange = new PageRange(pageNum2, pageNum1);
                }
            }
            else {
                pageRange = new PageRange(pageNum1, pageNum1);
            }
        }

        return pageRange;
    }

    /**
     * Parst die zu druckenden Seitenbereiche aus dem Eingabefeld.
     *
     * @return Die zu druckenden Seitenbereiche als PageRanges-Array oder null,
     *       wenn keine Seiten angegeben wurden.
     * @throws InvalidInputException Wenn die Benutzereingabe nicht verwertbar ist.
     */
    private PageRange[] parsePageRanges() throws InvalidInputException {

        PageRange[] pageRanges = null;
        CharSequence inputView = fldPageRanges.getCharacters();
        if (inputView != null) {
            String input = inputView.toString().trim();
            // Empty input and the words "*", "all" and "alle" (case-insensitive) mean all pages
            // and return null.
            if (!input.isEmpty() && !input.equalsIgnoreCase("*") && !input.equalsIgnoreCase("all") && !input.equalsIgnoreCase("alle")) {
                try {
                    List<PageRange> rangeList = new ArrayList<PageRange>();
                    CharacterIterator inputAsc = new StringCharacterIterator(input);
                    char ch = skipSpaces(inputAsc);
                    while (ch != CharacterIterator.DONE) {
                        PageRange pageRange = parsePageRange(inputAsc);
                        if (pageRange != null) {
                            rangeList.add(pageRange);
                            ch = skipSpaces(inputAsc);
                            // A comma or semicolon between ranges is optional, so "1 3" gives two
                            // single pages. Two separators in a row, such as "1,,2", fail as an
                            // invalid page number.
                            if (ch == ',' || ch == ';') {
                                ch = inputAsc.next();
                            }
                        }
                        else {
                            ch = skipSpaces(inputAsc);
                            if (ch != CharacterIterator.DONE) {
                                throw new InvalidInputException(String.format("%s Ungültiges Zeichen '%c'", LABELTEXT_PAGE_RANGES, ch));
                            }
                        }
                    }
                    if (!rangeList.isEmpty()) {
                        try {
                            pageRanges = rangeList.toArray(new PageRange[rangeList.size()]);
                        }
                        catch (ArrayStoreException ase) {
                            // Sollte nicht auftreten, denn der Array hat den passenden Typ
                        }
                    }
                }
                catch (IllegalArgumentException iae) {
                    // Any failure in parsePageNum or in the PageRange constructor is reported as
                    // one invalid page number message.
                    throw new InvalidInputException(LABELTEXT_PAGE_RANGES + " Ungültige Seitennummer");
                }
            }
        }
        return pageRanges;
    }

    /**
     * Sammelt die Namen der verfügbaren Papierquellen in die übergebene
     * Collection. Die Paare stehen auch in der paperSourceMap.
     *
     * @param paperSourceNameSet Die Collection, in die die PaperSource-Daten
     *                           eingetragen werden sollen.
     * @param paperSource Die PaperSource, die als lokalisierter Name hinzugefügt
     *                    werden soll (null wird ignoriert)
     * @return Der registrierte lokalisierte Name oder null.
     */
    private String putPaperSourceTo(Collection<String> paperSourceNameSet, PaperSource paperSource) {
        String localizedName = null;
        if (paperSource != null) {
            // Known sources get German display names. Others keep their own name. Entries are
            // keyed by display name, so equal names replace each other.
            String defPaperSourceName = paperSource.getName();
            // Bekannte Papierquellen mit deutschen Namen versehen
            if (paperSource.equals(PaperSource.AUTOMATIC)) defPaperSourceName = "Automatische Auswahl";
            else if (paperSource.equals(PaperSource.BOTTOM)) defPaperSourceName = "Unten";
            else if (paperSource.equals(PaperSource.ENVELOPE)) defPaperSourceName = "Fach für Briefumschläge";
            else if (paperSource.equals(PaperSource.LARGE_CAPACITY)) defPaperSourceName = "Großes Fach";
            else if (paperSource.equals(PaperSource.MAIN)) defPaperSourceName = "Hauptfach";
            else if (paperSource.equals(PaperSource.MANUAL)) defPaperSourceName = "Manuell";
            else if (paperSource.equals(PaperSource.MIDDLE)) defPaperSourceName = "Mitte";
            else if (paperSource.equals(PaperSource.SIDE)) defPaperSourceName = "Seite";
            else if (paperSource.equals(PaperSource.TOP)) defPaperSourceName = "Oben";

            // Nun das Paar für die Auswahlliste und die Collection:
            if (defPaperSourceName != null && !defPaperSourceName.isEmpty()) {
                paperSourceNameSet.add(defPaperSourceName);
                paperSourceMap.put(defPaperSourceName, paperSource);
                localizedName = defPaperSourceName;
            }
        }
        return localizedName;
    }

    /**
     * Erweitert die Drucker-Maps um Key-Value-Paare der verfügbaren Drucker
     * bzw. Papierformate des übergebenen Druckers.
     *
     * @param printerNameSet Die Collection, in die der Druckername eingetragen wird.
     * @param printer Der Drucker, der behandelt werden soll.
     */
    private void putPrinterTo(Collection<String> printerNameSet, Printer printer) {
        if (printer != null) {
            // Zuerst die Druckernamen:
            String printerName = printer.getName();
            if (printerName != null && !printerName.isEmpty()) {
                printerMap.put(printerName, printer);
                printerNameSet.add(printerName);
            }

            // Jetzt das verfügbare Papier:
            PrinterAttributes printerAttrs = printer.getPrinterAttributes();
            if (printerAttrs != null) {
                Set<Paper> paperSet = printerAttrs.getSupportedPapers();
                if (paperSet != null) {
                    String paperName;
                    for (Paper paper : paperSet) {
                        paperName = paper.getName();
                        // Papers without a name are skipped. A later printer's paper with the same
                        // name replaces the earlier one.
                        if (paperName != null && !paperName.isEmpty()) {
                            this.allPaperMap.put(paperName, paper);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sammelt die Namen der verfügbaren Druckmodi in die übergebene
     * Collection. Die Paare stehen auch in der printSidesMap.
     *
     * @param printSidesNameSet Die Collection, in die die PrintSides-Daten
     *                          eingetragen werden sollen.
     * @param printSides Die PrintSides, die als lokalisierter Name hinzugefügt
     *                   werden soll (null wird ignoriert)
     * @return Der registrierte lokalisierte Name oder null.
     */
    private String putPrintSidesTo(Collection<String> printSidesNameSet, PrintSides printSides) {
        String localizedName = null;
        if (printSides != null) {
            String defPrintSidesName = printSides.toString();
            // Display names replace the enum text for the three known modes. Any other mode keeps
            // its toString text.
            if (printSides.equals(PrintSides.ONE_SIDED)) defPrintSidesName = "Aus";
            else if (printSides.equals(PrintSides.DUPLEX)) defPrintSidesName = "Duplex (wie bei einem Buch)";
            else if (printSides.equals(PrintSides.TUMBLE)) defPrintSidesName = "Kalenderdruck";

            // Nun das Paar für die Auswahlliste und die Collection:
            if (defPrintSidesName != null && !defPrintSidesName.isEmpty()) {
                printSidesMap.put(defPrintSidesName, printSides);
                printSidesNameSet.add(defPrintSidesName);
                localizedName = defPrintSidesName;
            }
        }
        return localizedName;
    }

    /**
     * Aktion zum Anzeigen des Tabs zum Drucken, mit voreingestellter
     * Kopienanzahl 1.
     */
    private void showPrintPane() {
        SpinnerValueFactory<Integer> valueFactory = spinnerCopies.getValueFactory();
        // Each time the print tab is opened, the copy count goes back to 1.
        if (valueFactory != null && valueFactory instanceof SpinnerValueFactory.IntegerSpinnerValueFactory){
            valueFactory.setValue(1);
        }
        main.showPrintTab();
    }

    /**
     * Überspringt im CharacterIterator Leerzeichen.
     *
     * @param inputAsc Der CharacterIterator mit dem zu parsenden Text
     *
     * @return Das erste Zeichen, das kein Leerzeichen ist, oder DONE.
     */
    private static char skipSpaces(CharacterIterator inputAsc) {
        char ch = inputAsc.current();
        // Stops at the first non-whitespace character and leaves the iterator positioned on it, so
        // the caller continues from there.
        while (ch != CharacterIterator.DONE
         && (ch == ' ' || Character.isWhitespace(ch))) {
            ch = inputAsc.next();
        }
        return ch;
    }

    /**
     * Aktualisiert die Disable-Bedingung für die Checkbox zur sortierten Ausgabe.
     * Die Checkbox wird disabled, wenn der Drucker höchstens eine
     * Sortierungsart unterstützt. Wenn nur eine Kopie gedruckt wird, wird
     * die Checkbox ebenfalls disabled.
     */
    private void updCollationDisable() {
        boolean disable = true;
        Printer printer = getSelectedPrinter();

        if (printer != null) {
            PrinterAttributes printerAttrs = printer.getPrinterAttributes();
            if (printerAttrs != null) {
                Set<Collation> collationSet = printerAttrs.getSupportedCollations();
                // More than one supported collation means the user has a real choice.
                if (collationSet != null && collationSet.size() > 1) {
                    disable = false;
                }
            }
        }

        Integer copies = spinnerCopies.getValue();
        // One copy makes collation meaningless, so the checkbox is disabled regardless of the
        // printer.
        if (copies != null && copies.intValue() < 2) {
            disable = true;
        }

        btnCollated.setDisable(disable);
    }

    /**
     * Erzeugt die Vorschau für den Zahlungsplan mit den gewählten Druckeinrichtungsdaten.
     *
     * @param paper Referenz auf das für die Vorschau einzurichtende Paper.
     */
    private void updPreview(Paper paper) {
        updPrintableArea(paper); // Zum aktuellen Papier den druckbaren Bereich ermitteln
        // A new Pagination per update picks up the new page count. Pages are built on demand
        // through the factory.
        Pagination previewPages = new Pagination(pageCnt);

        previewPages.setPageFactory((Integer idx) -> createPreviewPageNode(idx));
        previewPane.setCenter(previewPages);
   }

    /**
     * Ermittelt aus der übergebenen Papier-Größe die bedruckbare Breite und
     * Höhe der Seiten.
     *
     * @param paper Das Papier, für das der druckbare Bereich auszurechenen ist.
     */
    private void updPrintableArea(Paper paper) {
        if (paper == null) {
            paper = DEFAULT_PAPER;
        }
        printableWidth = paper.getWidth() - marginLeft - marginRight;
        printableHeight = paper.getHeight() - marginTop - marginBottom;
        // In landscape the paper height is the horizontal extent.
        if (pageOrientation.equals(PageOrientation.REVERSE_LANDSCAPE)
         || pageOrientation.equals(PageOrientation.LANDSCAPE)) {
            printableWidth = paper.getHeight() - marginLeft - marginRight;
            printableHeight = paper.getWidth() - marginTop - marginBottom;
        }

        // Nun die benötigte Größe der Seite vergleichen mit der zur Verfügung stehenden:
        double pageLayoutHeight = printableHeight;
        // A table wider than the printable width is scaled down by printableWidth / tableWidth
        // when drawn, so the height available in unscaled units grows by the inverse ratio.
        // Example: 368.5 points width and 615.1 points height give about 615.1 * 460 / 368.5 =
        // 767.8. The check on printableWidth > 0 avoids dividing by zero or by a negative width.
        if (printableWidth > 0.0 && printableWidth < tableWidth) {
            pageLayoutHeight = printableHeight * tableWidth / printableWidth;
        }

        // Die Seitenanzahl berechnen, die für den Zahlungsplan nötig ist:
        firstPageRowCnt = Math.max(0, (int) ((pageLayoutHeight - Y_TABLE_FIRST_PAGE - H_TABLE_HEADER - FONT_SIZE_FOOTER - 8.0) / H_TABLE_ROW));
        otherPageRowCnt = Math.max(0, (int) ((pageLayoutHeight - H_TABLE_HEADER - FONT_SIZE_FOOTER - 8.0) / H_TABLE_ROW));
        pageCnt = 0;
        if (otherPageRowCnt > 0) {
            int remainingRepaymentPeriodCnt = getRepaymentPeriodCnt();
            if (remainingRepaymentPeriodCnt > 0) {
                // No periods, or no row fitting a page, leaves pageCnt at 0, and doPrint then
                // prints nothing.
                pageCnt++; // Wenigstens eine Seite wird immer ausgegeben
                remainingRepaymentPeriodCnt -= firstPageRowCnt;
            }
            if (remainingRepaymentPeriodCnt > 0) {
                // Aufrunden für die übrigen Seiten:
                remainingRepaymentPeriodCnt += otherPageRowCnt - 1;
                pageCnt += remainingRepaymentPeriodCnt / otherPageRowCnt;
            }
        }
    }

    /**
     * Aktualisiert die zulässigen Papiere, Papierquellen, Druckmodi,
     * Kopienanzahl und Sortierung entsprechend dem aktuell per Combobox
     * gewählten Drucker.
     */
    private void updPrinterAttrs() {

        // Lists and maps are rebuilt from scratch for each printer, so nothing from the previous
        // printer remains selectable.
        comboPrintSidesText.getItems().clear();
        comboPrintPaperName.getItems().clear();
        comboPaperSourceName.getItems().clear();
        printSidesMap.clear();
        printPaperMap.clear();
        paperSourceMap.clear();

        Printer printer = getSelectedPrinter();
        if (printer != null) {
            PrinterAttributes printerAttrs = printer.getPrinterAttributes();
            if (printerAttrs != null) {
                // Papier:
                String printPaperName = emptyToNull(comboPrintPaperName.getValue());
                Set<Paper> supportedPapers = printerAttrs.getSupportedPapers();
                if (supportedPapers != null) {
                    Set<String> printPaperNameSet = new TreeSet<>();
                    String currentPaperName;
                    for (Paper nextPaper : supportedPapers) {
                        currentPaperName = nextPaper.getName();
                        if (currentPaperName != null && !currentPaperName.isEmpty()) {
                            printPaperNameSet.add(currentPaperName);
                            printPaperMap.put(currentPaperName, nextPaper);
                        }
                    }
                    String defaultPaperName = null;
                    Paper defaultPaper = printerAttrs.getDefaultPaper();
                    if (defaultPaper != null) {
                        defaultPaperName = defaultPaper.getName();
                        if (defaultPaperName != null) {
                            // The printer default paper is listed even if it is not among the
                            // supported papers.
                            printPaperNameSet.add(defaultPaperName);
                            printPaperMap.put(defaultPaperName, defaultPaper);
                        }
                    }
                    comboPrintPaperName.getItems().addAll(printPaperNameSet);
                    // A previous selection is kept only if the new printer lists it. Otherwise the
                    // printer default is selected.
                    if (printPaperName != null && !printPaperNameSet.contains(printPaperName)) {
                        printPaperName = null;
                    }
                    if (printPaperName == null) {
                        printPaperName = defaultPaperName;
                    }
                    if (printPaperName != null) {
                        comboPrintPaperName.setValue(printPaperName);
                    }
                }

                // Papierquelle
                String paperSourceName = emptyToNull(comboPaperSourceName.getValue());
                Set<PaperSource> supportedPaperSources = printerAttrs.getSupportedPaperSources();
                if (supportedPaperSources != null) {
                    Set<String> paperSourceNameSet = new TreeSet<>();
                    for (PaperSource paperSource : supportedPaperSources) {
                        putPaperSourceTo(paperSourceNameSet, paperSource);
                    }
                    // The default source is registered through the same naming as the others, so
                    // the returned display name matches a list entry.
                    String defaultPaperSourceName = putPaperSourceTo(paperSourceNameSet, printerAttrs.getDefaultPaperSource());
                    comboPaperSourceName.getItems().addAll(paperSourceNameSet);
                    if (paperSourceName != null && !paperSourceNameSet.contains(paperSourceName)) {
                        paperSourceName = null;
                    }
                    if (paperSourceName == null) {
                        paperSourceName = defaultPaperSourceName;
                    }
                    if (paperSourceName != null) {
                        comboPaperSourceName.setValue(paperSourceName);
                    }
                }

                // Druckmodus (kurzseitig / langseitig / einseitig)
                String printSidesName = emptyToNull(comboPrintSidesText.getValue());
                Set<PrintSides> supportedPrintSides = printerAttrs.getSupportedPrintSides();
                if (supportedPrintSides != null) {
                    Set<String> printSidesNameSet = new TreeSet<>();
                    for (PrintSides printSides : supportedPrintSides) {
                        putPrintSidesTo(printSidesNameSet, printSides);
                    }
                    String defaultPrintSidesName = null;
                    PrintSides defaultPrintSides = printerAttrs.getDefaultPrintSides();
                    if (defaultPrintSides != null) {
                        defaultPrintSidesName = putPrintSidesTo(printSidesNameSet, defaultPrintSides);
                    }
                    comboPrintSidesText.getItems().addAll(printSidesNameSet);
                    if (printSidesName != null && !printSidesNameSet.contains(printSidesName)) {
                        printSidesName = null;
                    }
                    if (printSidesName == null) {
                        printSidesName = defaultPrintSidesName;
                    }
                    if (printSidesName != null) {
                        comboPrintSidesText.setValue(printSidesName);
                    }
                }

                // Anzahl der Kopien:
                int limitedCopies = 1;
                SpinnerValueFactory<Integer> valueFactory = spinnerCopies.getValueFactory();
                if (valueFactory instanceof SpinnerValueFactory.IntegerSpinnerValueFactory){
                    Integer enteredCopies = valueFactory.getValue();
                    if (enteredCopies != null) {
                        limitedCopies = enteredCopies.intValue();
                    }
                    ((SpinnerValueFactory.IntegerSpinnerValueFactory)valueFactory).setMax(Math.max(1, printerAttrs.getMaxCopies()));
                }

                // Sortieren (voreingestellt, später durch den Nutzer änderbar):
                boolean collationFixed = true; // Drucker bietet keine Wahl der Sortierung
                boolean supportCollation = btnCollated.isSelected();
                Set<Collation> collationSet = printerAttrs.getSupportedCollations();
                if (collationSet != null && collationSet.size() > 1) {
                    collationFixed = false;
                }
                // If the printer offers no choice, the checkbox mirrors the printer's default
                // collation. Otherwise the user's current choice is kept.
                if (collationFixed) {
                    Collation defaultCollation = printerAttrs.getDefaultCollation();
                    if (defaultCollation != null) {
                        if (defaultCollation.equals(Collation.COLLATED)) {
                            supportCollation = true;
                        }
                        else if (defaultCollation.equals(Collation.UNCOLLATED)) {
                            supportCollation = false;
                        }
                    }
                }
                btnCollated.setSelected(supportCollation);
                // Same disable rule as updCollationDisable: disabled without a collation choice or
                // with fewer than 2 copies.
                btnCollated.setDisable(collationFixed || limitedCopies < 2);
            }
        }

    }

}
