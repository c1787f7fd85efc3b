package com.zalbetro.ngengine.graph.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a configuration parameter on a {@link com.zalbetro.ngengine.graph.Node}.
 *
 * <p>Params are user-editable settings shown in the graph editor properties panel.</p>
 *
 * <p>Usage:</p>
 * <pre>
 * {@code
 * @Param(fileType = "vmd") public String vmdPath = "";
 * @Param(min = 0.1f, max = 60f) public float fps = 30f;
 * @Param(choices = {"rigidBody","springBone"}) public String mode = "rigidBody";
 * }
 * </pre>
 *
 * <p>{@code fileType} hints which kind of file a String param refers to
 * (e.g. "vmd", "pmx", "obj"). {@code choices} lists the allowed values of a String param.</p>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
    /** Display label. Empty by default. */
    String value() default "";

    /** Minimum value for float/int params. */
    float min() default -Float.MAX_VALUE;

    /** Maximum value for float/int params. */
    float max() default  Float.MAX_VALUE;

    /**
     * File type hint for String params representing file paths.
     * E.g. "vmd", "pmx", "obj". Empty = plain text field.
     */
    String fileType() default "";

    /** Enum choices for String params. */
    String[] choices() default {};
}
