// Stand-in for Open Parties and Claims' xaero.pac.common.server.player.config.api.IPlayerConfigAPI: a player's config.
package xaero.pac.common.server.player.config.api;

public interface IPlayerConfigAPI {
    <T> T getEffective(IPlayerConfigOptionSpecAPI<T> option);
}
