/*
 * Outcome flags of an edit, plus the UUIDs of anything it added.
 */
package dev.selvevel.api;

import java.util.List;
import java.util.UUID;

/** What an edit did. */
public interface EditResult {
    boolean applied();

    boolean changed();

    boolean saved();

    List<UUID> added();
}
