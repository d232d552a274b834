// Stand-in for Open Parties and Claims' xaero.pac.common.server.player.config.api.PlayerConfigOptions: the player config options.
package xaero.pac.common.server.player.config.api;

/**
 * Only two options exist in this stub, unlike Open Parties and Claims, which defines many more.
 */
public final class PlayerConfigOptions {
    public static final IPlayerConfigOptionSpecAPI<Boolean> SHARE_LOCATION_WITH_PARTY = option("parties.shareLocationWithParty", true);
    public static final IPlayerConfigOptionSpecAPI<Boolean> RECEIVE_LOCATIONS_FROM_PARTY = option("parties.receiveLocationsFromParty", true);

    private PlayerConfigOptions() {
    }

    private static <T> IPlayerConfigOptionSpecAPI<T> option(String id, T byDefault) {
        return new IPlayerConfigOptionSpecAPI<>() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public T getDefaultValue() {
                return byDefault;
            }
        };
    }
}
