/*
 * Pairs a string value with an enabled flag as one option's setting. Static helpers convert a
 * name-to-property map to a string and back through the project's string serializer and
 * deserializer.
 */
package com.calvonex.target.sprite;

import com.calvonex.target.util.StringDeserializer;
import com.calvonex.target.util.StringSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Property implements Serializable
{
    private static final long serialVersionUID = -1240573933444674501L;

    /**
     * A property made from a value alone starts enabled.
     */
    public Property(String value) {
        this.value = value;
        this.enabled = true;
    }
    public Property(String value, boolean enabled) {
        this.value = value;
        this.enabled = enabled;
    }
    /**
     * Equal when both value and flag match; this value must not be null.
     */
    public boolean equals(Property o) {
        return this.value.equals(o.value) && this.enabled == o.enabled;
    }
    /**
     * Writes a map of properties to string
     */
    public static String store(Map<String, Property> map) throws IOException
    {
        // The map must be a HashMap; any other Map type makes this cast throw ClassCastException.
        @SuppressWarnings("unchecked")
        HashMap<String, Property> hashMap = (HashMap<String, Property>) map;
        StringSerializer serializer = new StringSerializer();
        return serializer.write(hashMap).string();
    }
    /**
     * Reads a map of properties from string
     */
    public static Map<String, Property> restore(String string) throws Exception
    {
        @SuppressWarnings("unchecked")
        Map<String, Property> map = null;
        // Any exception while reading, or a null result, gives an empty map, so callers never
        // receive null.
        try {
            map = (Map<String, Property>) new StringDeserializer(string).read();
        }
        catch (Exception e) {
        }
        if (map == null)
            map = new HashMap<String, Property>();
        return map;
    }

    public String value;
    public boolean enabled;
}
