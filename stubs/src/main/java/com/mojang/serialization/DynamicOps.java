// Stand-in for DataFixerUpper (com.mojang.serialization), written for DalneTro from the mod's own calls.
package com.mojang.serialization;

/**
 * Here an ops converts between its format and plain Java values: String, Number, Boolean, List and Map with String keys.
 */
public interface DynamicOps<T> {
    T fromJava(Object value);

    Object toJava(T value);
}
