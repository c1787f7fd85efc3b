/*
 * getString joins the content, read anew from its supplier, with each sibling; copies share the
 * supplier.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Stand-in for Minecraft's class_5250 (MutableText): its content and what was appended to it; formatting is dropped. */
public class class_5250 implements class_2561 {
    private final Supplier<String> content;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(Supplier<String> content) { this.content = content; }

    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }
    public class_5250 method_27692(class_124 formatting) { return this; }
    public class_5250 method_27693(String text) { return method_10852(class_2561.method_43470(text)); }

    public class_5250 method_27661() {
        class_5250 copy = new class_5250(content);
        copy.siblings.addAll(siblings);
        return copy;
    }

    public String getString() {
        StringBuilder out = new StringBuilder(content.get());
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }
}
