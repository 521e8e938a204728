// Stand-in for the Paper API: org.bukkit.configuration.InvalidConfigurationException, written from Sentinel's calls.
package org.bukkit.configuration;

/** The text is not valid YAML, or its top level is not a map. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
