/*
 * Checked exception that carries only a message, adding no fields or behaviour.
 */
package dev.sentinel.libs.sqlite;

@SuppressWarnings("serial")
public class NativeLibraryNotFoundException extends Exception {

    public NativeLibraryNotFoundException(String message) {
        super(message);
    }

}
