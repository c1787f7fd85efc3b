package com.zalbetro.ngengine.graph;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Typed data types for node ports.
 * Each type maps to a Java class and a default value.
 */
public enum DataType {
    FLOAT(Float.class, 0.0f),
    INT(Integer.class, 0),
    BOOL(Boolean.class, false),
    STRING(String.class, ""),
    VEC3(Vector3f.class, new Vector3f()),
    QUAT(Quaternionf.class, new Quaternionf()),
    MAT4(Matrix4f.class, new Matrix4f()),
    OBJECT(Object.class, null); // wildcard / pass-through

    private final Class<?> javaType;
    private final Object defaultValue;

    DataType(Class<?> javaType, Object defaultValue) {
        this.javaType = javaType;
        this.defaultValue = defaultValue;
    }

    public Class<?> javaType() { return javaType; }
    public Object defaultValue() { return defaultValue; }

    /**
     * Check if a value of this type is assignable to a port of the given target type.
     * OBJECT matches everything; INT widens to FLOAT; otherwise exact match required.
     */
    public boolean isAssignableTo(DataType target) {
        if (this == target) return true;
        if (target == OBJECT) return true;
        // Implicit numeric widening
        if (this == INT && target == FLOAT) return true;
        return false;
    }

    /**
     * Resolve a DataType from a Java Class. Returns OBJECT for unknown types.
     */
    public static DataType fromClass(Class<?> clazz) {
        if (clazz == float.class || clazz == Float.class)    return FLOAT;
        if (clazz == int.class || clazz == Integer.class)    return INT;
        if (clazz == boolean.class || clazz == Boolean.class) return BOOL;
        if (clazz == String.class)                            return STRING;
        if (clazz == Vector3f.class)                          return VEC3;
        if (clazz == Quaternionf.class)                       return QUAT;
        if (clazz == Matrix4f.class)                          return MAT4;
        return OBJECT;
    }
}
