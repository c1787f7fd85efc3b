package jaltalix;

/**
 * Tabs of the equipment models of a slot; a tab is matched against the target aliases by its name.
 */
public final class ModelTabs {

    private ModelTabs() {
    }

    public static final class Tab {
        public final String name;

        public Tab(String name) {
            this.name = name != null ? name : "";
        }
    }
}
