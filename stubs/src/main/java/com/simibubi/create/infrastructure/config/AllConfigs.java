// Stand-in for Create's configs (the other mod): the client config.
package com.simibubi.create.infrastructure.config;

public final class AllConfigs {
    private static final CClient CLIENT = new CClient();

    private AllConfigs() {
    }

    public static CClient client() {
        return CLIENT;
    }
}
