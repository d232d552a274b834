package dev.selvevel.api;

/** Implemented by an addon; onReady is called once with the API when the addon starts. */
public interface SelvevelAddon {
    /**
     * This is called once per started addon, on an instance built through its no-argument
     * constructor.
     */
    void onReady(SelvevelApi api);
}
