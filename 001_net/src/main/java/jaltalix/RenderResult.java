package jaltalix;

/** Holder of a hit result entry (what {@link ModelRenderer2#getResult(int, int)} answers). */
public final class RenderResult {

    private RenderResult() {
    }

    public static final class Entry {
    }
}
