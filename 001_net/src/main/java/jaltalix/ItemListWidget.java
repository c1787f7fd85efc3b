/*
 * A scrolling list whose rows pair a display label with a bone name; only the label is drawn and
 * returned as the row's text, while the bone name stays on the row for code that reads it.
 */
package jaltalix;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4280;

/**
 * The editor's item list: each row maps an item label to a bone of the model.
 */
final class ItemListWidget extends class_4280<ItemListWidget.BoneMapping> {

    ItemListWidget(class_310 client, int width, int height, int y, int itemHeight) {
        super(client, width, height, y, itemHeight);
    }

    static final class BoneMapping extends class_4280.class_4281<BoneMapping> {
        final String label;
        final String boneName;

        BoneMapping(String label, String boneName) {
            // Nulls become empty strings so drawing and the row text never receive null.
            this.label = label != null ? label : "";
            this.boneName = boneName != null ? boneName : "";
        }

        @Override
        public void method_25343(class_332 ctx, int mouseX, int mouseY, boolean hovered, float delta) {
            // Draws the label 4 pixels right of and 2 below the row's left and top edges, with
            // colour -1.
            ctx.method_25303(class_310.method_1551().field_1772, label, method_46426() + 4, method_46427() + 2, -1);
        }

        @Override
        public class_2561 method_37006() {
            return class_2561.method_43470(label);
        }
    }
}
