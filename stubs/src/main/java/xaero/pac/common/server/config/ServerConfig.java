// Stand-in for Open Parties and Claims' xaero.pac.common.server.config.ServerConfig: the server config.
package xaero.pac.common.server.config;

import java.util.function.Supplier;

public final class ServerConfig {
    public static final ServerConfig CONFIG = new ServerConfig();

    /** Which claims are sent to players: NOT_SYNCED, OWNED_ONLY or ALL. */
    public final Value<String> claimsSynchronization = new Value<>("ALL");

    private ServerConfig() {
    }

    public static final class Value<T> implements Supplier<T> {
        private volatile T value;

        Value(T value) {
            this.value = value;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }
}
