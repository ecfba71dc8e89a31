package obdero;

/**
 * Klasse InvalidInputException: Zeigt eine nicht verwertbare Benutzereingabe
 * an. Die Meldung wird dem Benutzer im Fehlerdialog angezeigt.
 *
 */
public class InvalidInputException extends Exception {

    /**
     * Exception is Serializable; a fixed id keeps the serialized form independent of the class
     * layout.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Konstruktor.
     *
     * @param message Die Fehlermeldung für den Benutzer.
     */
    public InvalidInputException(String message) {
        super(message);
    }
}
