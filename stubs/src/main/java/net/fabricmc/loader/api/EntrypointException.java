// Stand-in for the host class net.fabricmc.loader.api.EntrypointException.
package net.fabricmc.loader.api;

/** An entrypoint could not be created; the cause says why. */
public class EntrypointException extends RuntimeException {
    public EntrypointException(String key, Throwable cause) {
        super("Could not create entrypoint " + key, cause);
    }
}
