package com.garsadex.ssl.common;

import java.lang.reflect.Field;

/**
 * Looks up enum constants by the value of one of their int fields.
 */
public class EnumHelperUtil {

    private EnumHelperUtil() {
    }

    /**
     * @param enumClass    the enum type
     * @param intFieldName name of an int field declared by the enum
     * @param code         the value to look for
     * @return the first constant whose field equals code, or null when none does
     * @throws IllegalArgumentException if the enum has no such int field
     */
    public static <T extends Enum<T>> T getByIntegerCode(Class<T> enumClass, String intFieldName, int code) {
        try {
            Field field = enumClass.getDeclaredField(intFieldName);
            // Makes a private field readable as well as a public one.
            field.setAccessible(true);
            // Constants are scanned in declaration order, so when two share a code the one
            // declared first wins.
            for (T constant : enumClass.getEnumConstants()) {
                // A field that cannot widen to int makes getInt throw IllegalArgumentException
                // directly.
                if (field.getInt(constant) == code) {
                    return constant;
                }
            }
            return null;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // The reflection failure is kept as the cause.
            throw new IllegalArgumentException("no int field " + intFieldName + " in " + enumClass.getName(), e);
        }
    }
}
