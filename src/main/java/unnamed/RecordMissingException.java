package unnamed;

import java.io.IOException;

/**
 * Thrown when the record store, or its first record, cannot be read.
 */
public class RecordMissingException extends IOException {
}
