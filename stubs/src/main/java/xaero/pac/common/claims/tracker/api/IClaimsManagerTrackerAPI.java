// Stand-in for Open Parties and Claims' xaero.pac.common.claims.tracker.api.IClaimsManagerTrackerAPI: keeps the listeners of claim changes.
package xaero.pac.common.claims.tracker.api;

public interface IClaimsManagerTrackerAPI {
    void register(IClaimsManagerListenerAPI listener);
}
