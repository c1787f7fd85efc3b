/*
 * Lists three preview states, each carrying a dotted key string in its package-visible key field.
 */
package jaltalix;

enum PreviewState {
    STOP("csm.equip.preview.state.stop"),
    HOLD("csm.equip.preview.state.hold"),
    USE("csm.equip.preview.state.use");

    final String key;

    PreviewState(String key) {
        this.key = key;
    }

    private String getKey() {
        return key;
    }

}
