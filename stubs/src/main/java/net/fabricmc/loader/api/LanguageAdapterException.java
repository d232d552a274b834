// Stand-in for the host class net.fabricmc.loader.api.LanguageAdapterException.
package net.fabricmc.loader.api;

/** The named entrypoint class or member could not be turned into an instance. */
public class LanguageAdapterException extends Exception {
    public LanguageAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
