// Stand-in for Open Parties and Claims' xaero.pac.common.server.player.config.api.IPlayerConfigOptionSpecAPI: a player config option.
package xaero.pac.common.server.player.config.api;

public interface IPlayerConfigOptionSpecAPI<T> {
    String getId();

    T getDefaultValue();
}
