// Stand-in for Open Parties and Claims' xaero.pac.client.claims.player.api.IClientPlayerClaimInfoAPI: what the client knows of a player's claims.
package xaero.pac.client.claims.player.api;

public interface IClientPlayerClaimInfoAPI {
    String getPlayerUsername();

    String getClaimsName();

    String getClaimsName(int sub);

    Integer getClaimsColor();

    Integer getClaimsColor(int sub);
}
