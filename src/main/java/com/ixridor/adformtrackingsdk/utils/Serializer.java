/*
 * Converts a string-keyed HashMap to bytes and back with standard Java object serialization, so
 * the two methods are inverses for maps whose values are serializable. Both methods swallow stream
 * failures and signal them by returning null.
 */
package com.ixridor.adformtrackingsdk.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Class for serialization of Extras.
 */
public class Serializer {

    /**
     * Deserialize extras from byte[].
     *
     * @param bytes serialized extras.
     * @return deserialized Extras.
     */
    @SuppressWarnings("unchecked")
    public static <Type>HashMap<String, Type> deserializeExtras (byte[] bytes) {

        HashMap<String, Type> extras = null;

        // Null input yields null without opening any stream.
        if (bytes == null) {
            return extras;
        }

        try {
            ByteArrayInputStream bais;
            ObjectInputStream ois;

            bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);

            // The cast checks only that the object is a HashMap, so Type is whatever the caller
            // assumes.
            extras = (HashMap<String, Type>) ois.readObject();

            ois.close();
            bais.close();
        } catch (ClassNotFoundException | IOException ignored) {
        }

        return extras;
    }

    /**
     * Serialize extras to byte[].
     *
     * @param extras HashMap<String, Type> extras
     * @return byte[] array.
     */
    public static <Type>byte[] serializeExtras (HashMap<String, Type> extras) {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream baos;
            ObjectOutputStream oos;

            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);

            oos.writeObject(extras);

            // Closing the object stream flushes its buffered data into baos, so the bytes are read
            // only afterwards. Closing a ByteArrayOutputStream has no effect.
            oos.close();
            baos.close();

            bytes = baos.toByteArray();

        } catch (IOException ignored) {
        }

        return bytes;
    }
}
