/*
 * Unchecked exception, so callers need not declare it, offering constructors for no arguments, a
 * message, a cause, or both.
 */
package net.sf.torvavia.recordevent;

public class RecordEventException extends RuntimeException {

    private static final long serialVersionUID = 7764463529507672290L;

    public RecordEventException() {
    }

    public RecordEventException(String message, Throwable cause) {
        super(message, cause);
    }

    public RecordEventException(String message) {
        super(message);
    }

    public RecordEventException(Throwable cause) {
        super(cause);
    }
}
