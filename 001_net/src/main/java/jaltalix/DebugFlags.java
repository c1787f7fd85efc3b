package jaltalix;

public final class DebugFlags {
    private DebugFlags() {
    }

    /** A named debug switch, on when the system property {@code jaltalix.debug.<name>} is true. */
    public static boolean isEnabled(final String name) {
        return Boolean.getBoolean("jaltalix.debug." + name);
    }
}
