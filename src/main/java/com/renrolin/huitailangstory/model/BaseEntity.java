/*
 * Base class for entities that offers converters which tolerate null: each returns null for null
 * input, and otherwise works on the value's toString().
 */
package com.renrolin.huitailangstory.model;

public class BaseEntity {

    public BaseEntity() {
    }

    protected static Boolean parseBoolean(Object obj) {
        return (obj == null) ? null : Boolean.parseBoolean(obj.toString());
    }

    protected static Double parseDouble(Object obj) {
        return (obj == null) ? null : Double.parseDouble(obj.toString());
    }

    /**
     * Throws NumberFormatException when the text is not a whole number; for example, "1.5" fails.
     */
    protected static Integer parseInt(Object obj) {
        return (obj == null) ? null : Integer.parseInt(obj.toString());
    }

    protected static String parseString(Object obj) {
        return (obj == null) ? null : obj.toString();
    }

}
