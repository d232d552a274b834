// Stand-in for the host class net.minecraft.client.OptionInstance.
package net.minecraft.client;

/** One option: its key and the value it holds. */
public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }
    public T get() { return value; }
    public void set(T value) { this.value = value; }
}
