/*
 * A closeable handle; close here declares no checked exception.
 */
package dev.selvevel.api;

public interface Handle extends AutoCloseable {
    @Override
    void close();

    boolean isOpen();
}
