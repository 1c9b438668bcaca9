package com.calvonex.target.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Serializes an object into a String
 */
public class StringSerializer
{
    private ByteArrayOutputStream fByteOutput;
    private ObjectOutputStream fObjectOutput;
    
    /**
     * The stream header is written now, so even an empty serializer gives a non-empty string.
     */
    public StringSerializer() throws IOException
    {
        fByteOutput = new ByteArrayOutputStream();
        fObjectOutput = new ObjectOutputStream(fByteOutput);
    }
    
    /**
     * Write an object to this serialized
     * @param object an object which implements Serializable
     * @return this
     * @throws IOException
     */
    public StringSerializer write(Object object) throws IOException
    {
        // Objects are appended in order and must be read back in the same order.
        fObjectOutput.writeObject(object);
        return this;
    }
    
    /**
     * Return the serialized string
     * @return the serialized string
     */
    public String string()
    {
        byte[] bytes = fByteOutput.toByteArray();
        // Converts the serialized binary data to a string.
        //  Each byte is encoded as two characters, low nibble first.
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Low nibble maps to 'A'..'P'; for example byte 0x2B gives "LC".
            chars[2*i+0] = (char)('A' + (bytes[i] & 0x0F));
            chars[2*i+1] = (char)('A' + (bytes[i] >>> 4));
        }
        return new String(chars);
    }
}
