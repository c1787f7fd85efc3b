package com.zalbetro.ngengine.graph.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an output port on a {@link com.zalbetro.ngengine.graph.Node}.
 *
 * <p>Usage:</p>
 * <pre>
 * {@code
 * @Out public Object outputModel = null;
 * @Out("Done") public boolean outputDone = false;
 * }
 * </pre>
 *
 * @see In
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Out {
    /** Port name. Empty by default. */
    String value() default "";
}
