package jaltalix;

/**
 * Naming of the bindings of an equipment model: the primary name (the model key they belong to)
 * and the name shown in its place when set.
 */
public final class BindingOptions {
    public static final BindingOptions DEFAULT = new BindingOptions("", "");

    public final String primary;
    public final String secondary;
    public final String primaryName;
    public final String fallbackName;

    private BindingOptions(String primary, String secondary) {
        this.primary = primary != null ? primary.trim() : "";
        this.secondary = secondary != null ? secondary.trim() : "";
        this.primaryName = this.primary;
        this.fallbackName = this.secondary;
    }

    // same options for another model key
    public BindingOptions forKey(String key) {
        return new BindingOptions(key, secondary);
    }

    public BindingOptions forModel(String key) {
        return forKey(key);
    }
}
