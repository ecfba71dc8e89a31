package obdero;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Klasse Gui: Startet das Programm für die Tests einmal so wie Main.main und
 * bedient sein Hauptfenster im FX-Thread wie ein Benutzer.
 *
 */
final class Gui {

    /**
     * Shared by all test classes in one JVM. JavaFX allows only one Application.launch per JVM, so
     * start() launches once and then reuses this stage.
     */
    private static Stage stage;                 // Das Hauptfenster des Programms

    /**
     * Konstruktor: Keine Instanzen.
     */
    private Gui() {
    }

    /**
     * Startet das Programm, falls es noch nicht läuft, und wartet auf das Hauptfenster.
     *
     * @throws Exception Wenn das Hauptfenster nicht erscheint.
     */
    static synchronized void start() throws Exception {
        if (stage == null) {
            // launch blocks until the program ends, so it runs on its own thread. The thread is a
            // daemon so the JVM can exit after the tests.
            Thread launcher = new Thread(() -> Application.launch(Main.class));
            launcher.setDaemon(true);
            launcher.start();
            // Polls every 100 ms, up to 300 times (30 s), until the window with the main title
            // appears.
            for (int i = 0; i < 300 && stage == null; i++) {
                Thread.sleep(100);
                try {
                    // The window list is read on the FX thread.
                    stage = call(() -> (Stage) Window.getWindows().stream()
                            .filter(window -> window instanceof Stage && "Kreditberechnung".equals(((Stage) window).getTitle()))
                            .findFirst().orElse(null));
                }
                catch (IllegalStateException ise) {
                    // JavaFX ist noch nicht gestartet
                }
            }
        }
    }

    /**
     * Führt eine Aktion im FX-Thread aus und wartet auf ihr Ergebnis.
     *
     * @param action Die Aktion.
     * @return Das Ergebnis der Aktion.
     * @throws Exception Die Ausnahme der Aktion oder eine Zeitüberschreitung.
     */
    static <T> T call(Callable<T> action) throws Exception {
        // Hands the result or exception from the FX thread back to the waiting test thread.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            }
            catch (Throwable throwable) {
                result.completeExceptionally(throwable);
            }
        });
        // Waits at most 60 s. Exceptions from the action arrive wrapped in an ExecutionException.
        // Calling this on the FX thread itself blocks that thread, so the action never runs and
        // the call ends in a timeout.
        return result.get(60, TimeUnit.SECONDS);
    }

    /**
     * Sucht im Hauptfenster den ersten Knoten der Klasse, der die Bedingung erfüllt.
     *
     * @param type Die Klasse des Knotens.
     * @param condition Die Bedingung.
     * @return Der Knoten oder null.
     */
    static <T extends Node> T find(Class<T> type, Predicate<T> condition) {
        // A new tab's content is only in the scene graph once its skin exists, and applyCss
        // creates the skins.
        stage.getScene().getRoot().applyCss(); // Erzeugt die Skins und damit die Inhalte neuer Tabs
        return find(stage.getScene().getRoot(), type, condition);
    }

    /**
     * Sucht unterhalb eines Knotens den ersten Knoten der Klasse, der die Bedingung erfüllt.
     *
     * @param node Der Knoten, bei dem die Suche beginnt.
     * @param type Die Klasse des Knotens.
     * @param condition Die Bedingung.
     * @return Der Knoten oder null.
     */
    private static <T extends Node> T find(Node node, Class<T> type, Predicate<T> condition) {
        // Depth-first search in child order; a matching parent is returned before its children are
        // checked.
        if (type.isInstance(node) && condition.test(type.cast(node))) {
            return type.cast(node);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                T found = find(child, type, condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Drückt den Button oder RadioButton mit der Beschriftung (im FX-Thread aufrufen).
     *
     * @param text Die Beschriftung.
     */
    static void press(String text) {
        // Throws NullPointerException if no button has this text.
        find(ButtonBase.class, button -> text.equals(button.getText())).fire();
    }

    /**
     * Holt das Eingabefeld rechts neben der Beschriftung (im FX-Thread aufrufen).
     *
     * @param labelText Die Beschriftung.
     * @return Das Eingabefeld.
     */
    static TextField field(String labelText) {
        Label label = find(Label.class, candidate -> labelText.equals(candidate.getText()));
        GridPane grid = (GridPane) label.getParent();
        // The row indices are Integer objects and are compared with equals. The column check
        // unboxes, because one side is an int sum.
        return (TextField) grid.getChildren().stream()
                .filter(node -> node instanceof TextField
                        && GridPane.getRowIndex(node).equals(GridPane.getRowIndex(label))
                        && GridPane.getColumnIndex(node) == GridPane.getColumnIndex(label) + 1)
                .findFirst().get();
    }

    /**
     * Gibt die Kreditdaten ein und drückt "Berechnen" (im FX-Thread aufrufen).
     *
     * @param creditAmount Die Kreditsumme.
     * @param interestPercent Der Sollzins.
     * @param monthlyRate Die monatliche Rate.
     */
    static void calculate(String creditAmount, String interestPercent, String monthlyRate) {
        field("Kreditsumme:").setText(creditAmount);
        field("Sollzins (% pro Jahr):").setText(interestPercent);
        field("Monatliche Rate:").setText(monthlyRate);
        press("Berechnen");
    }

    /**
     * Holt den ausgewählten Tab (im FX-Thread aufrufen).
     *
     * @return Der ausgewählte Tab.
     */
    static Tab selectedTab() {
        return find(TabPane.class, tabPane -> true).getSelectionModel().getSelectedItem();
    }

    /**
     * Prüft, ob ein Tab mit dem Text geöffnet ist (im FX-Thread aufrufen).
     *
     * @param text Der Text des Tabs.
     * @return true, wenn der Tab geöffnet ist.
     */
    static boolean isTabOpen(String text) {
        return find(TabPane.class, tabPane -> true).getTabs().stream().anyMatch(tab -> text.equals(tab.getText()));
    }

    /**
     * Schließt den offenen Fehlerdialog (im FX-Thread aufrufen).
     *
     * @return Die Meldung des Dialogs oder null, wenn keiner offen war.
     */
    static String closeErrorDlg() {
        for (Window window : Window.getWindows()) {
            // Alert windows have a DialogPane as root; only the first one found is closed.
            if (window.getScene().getRoot() instanceof DialogPane) {
                String message = ((DialogPane) window.getScene().getRoot()).getContentText();
                window.hide();
                return message;
            }
        }
        return null;
    }
}
