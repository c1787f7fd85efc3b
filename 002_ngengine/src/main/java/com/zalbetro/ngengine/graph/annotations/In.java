package com.zalbetro.ngengine.graph.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an input port on a {@link com.zalbetro.ngengine.graph.Node}.
 *
 * <p>Usage:</p>
 * <pre>
 * {@code
 * @In("Delta") public float inputDelta = 0;
 * @In("Model") public Object inputModel = null;
 * }
 * </pre>
 *
 * @see Out
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface In {
    /**
     * Port name displayed in the node graph editor and used for connection matching.
     * Empty by default.
     */
    String value() default "";
}
