package com.calvonex.target.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Deserializes an object from a String
 */
public class StringDeserializer
{
    private ObjectInputStream fObjectInputStream;
    
    /**
     * Constructor
     * @param string string previously created using StringSerializer
     */
    public StringDeserializer(String string) throws IOException
    {
        // Two characters make one byte, so an odd trailing character is ignored.
        char[] chars = string.toCharArray();
        byte[] bytes = new byte[chars.length / 2];
        for (int i = 0; i < chars.length / 2 ; i++) {
            // The first character of each pair holds the low nibble, the second the high nibble,
            // matching StringSerializer.
            int minor = chars[2*i+0] - 'A';
            int major = chars[2*i+1] - 'A';
            bytes[i] = (byte)((major << 4) + minor);
        }
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
        // Reads the serialization header here, so a malformed string fails in the constructor.
        fObjectInputStream = new ObjectInputStream(byteInputStream);
    }
    
    /**
     * Reads previously serialized object from string
     * @return object previously serialized
     * @throws IOException if the object cannot be read or its class
     * cannot be found
     */
    public Object read() throws IOException
    {
        try {
            return fObjectInputStream.readObject();
        } catch (ClassNotFoundException e) {
            // The cause is not chained; only the message remains.
            throw new IOException("Cannot deserialize due to ClassNotFoundException");
        }
        
    }
}
