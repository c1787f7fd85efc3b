package com.zalbetro.ngengine.graph.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation placed on a {@link com.zalbetro.ngengine.graph.Node} subclass to provide
 * metadata for the node graph editor: display name and category.
 *
 * <h3>Example</h3>
 * <pre>
 * {@code
 * @NodeInfo(name = "Land Controller", category = "Control")
 * public class LandControllerNode extends Node { ... }
 * }
 * </pre>
 *
 * @see In
 * @see Out
 * @see Param
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface NodeInfo {
    /** Display name shown in the graph editor node header. */
    String name();
    /**
     * Category used to group the node in the editor, e.g. "Control" or "Data".
     */
    String category() default "General";
}
