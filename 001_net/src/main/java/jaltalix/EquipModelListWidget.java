/*
 * A scrolling list widget whose entries are Label rows, each drawing one line of text.
 */
package jaltalix;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4280;

/**
 * The editor's list of equipment models; its label names the chosen one.
 */
final class EquipModelListWidget extends class_4280<EquipModelListWidget.Label> {
    Label label;

    EquipModelListWidget(class_310 client, int width, int height, int y, int itemHeight) {
        super(client, width, height, y, itemHeight);
    }

    static final class Label extends class_4280.class_4281<Label> {
        final String text;

        Label(String text) {
            // A null text becomes empty, so drawing and the text component never see null.
            this.text = text != null ? text : "";
        }

        @Override
        public void method_25343(class_332 ctx, int mouseX, int mouseY, boolean hovered, float delta) {
            // The text is drawn at an offset of 4 and 2 from the entry coordinates returned by
            // method_46426 and method_46427.
            ctx.method_25303(class_310.method_1551().field_1772, text, method_46426() + 4, method_46427() + 2, -1);
        }

        @Override
        public class_2561 method_37006() {
            // Wraps the same text in a class_2561.
            return class_2561.method_43470(text);
        }
    }
}
