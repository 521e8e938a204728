/*
 * Checked exception that carries a message string and no cause.
 */
package dev.sentinel.libs.sqlite;

@SuppressWarnings("serial")
public class FileException extends Exception {

    public FileException(String message) {
        super(message);
    }

}
