package com.cydevia.core.util.collection.buffered;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns objects into bytes and back. Every serializer writes null as the empty array and reads the
 * empty array back as null, so a non-null object must never serialize to zero bytes.
 */
public interface IObjectSerializer {

    byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Java serialization.
     */
    IObjectSerializer DEFAULT = new IObjectSerializer() {
        public byte[] serialize(Object o) throws IOException {
            if (o == null) {
                return EMPTY_BYTE_ARRAY;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.close();
            return bytes.toByteArray();
        }

        public Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
            if (bytes.length == 0) {
                return null;
            }
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        }
    };

    /**
     * Strings as UTF-8; the empty string, like null, is the empty array and reads back as null.
     */
    IObjectSerializer STRING = new IObjectSerializer() {
        public byte[] serialize(Object o) {
            return o == null ? EMPTY_BYTE_ARRAY : ((String) o).getBytes(StandardCharsets.UTF_8);
        }

        public Object deserialize(byte[] bytes) {
            return bytes.length == 0 ? null : new String(bytes, StandardCharsets.UTF_8);
        }
    };

    byte[] serialize(Object o) throws IOException;

    Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException;

    /**
     * A collection of the given class: the element count, then each element as its length and its
     * bytes. An empty collection is 4 bytes, so it does not read back as null.
     */
    class CollectionSerializer implements IObjectSerializer {
        private final Class collectionClass;
        private final IObjectSerializer elementSerializer;

        public CollectionSerializer(Class collectionClass, IObjectSerializer elementSerializer) {
            this.collectionClass = collectionClass;
            this.elementSerializer = elementSerializer;
        }

        public byte[] serialize(Object o) throws IOException {
            if (o == null) {
                return EMPTY_BYTE_ARRAY;
            }
            Collection col = (Collection) o;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(col.size());
            for (Iterator iter = col.iterator(); iter.hasNext();) {
                writeBlock(out, elementSerializer.serialize(iter.next()));
            }
            out.close();
            return bytes.toByteArray();
        }

        public Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
            if (bytes.length == 0) {
                return null;
            }
            Collection col = (Collection) newInstance(collectionClass);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            for (int n = in.readInt(); n > 0; n--) {
                col.add(readBlock(in, elementSerializer));
            }
            return col;
        }
    }

    /**
     * A map of the given class: the entry count, then each key and each value as its length and
     * its bytes. An empty map is 4 bytes, so it does not read back as null.
     */
    class MapSerializer implements IObjectSerializer {
        private final Class mapClass;
        private final IObjectSerializer keySerializer;
        private final IObjectSerializer valueSerializer;

        public MapSerializer(Class mapClass, IObjectSerializer keySerializer, IObjectSerializer valueSerializer) {
            this.mapClass = mapClass;
            this.keySerializer = keySerializer;
            this.valueSerializer = valueSerializer;
        }

        public byte[] serialize(Object o) throws IOException {
            if (o == null) {
                return EMPTY_BYTE_ARRAY;
            }
            Map map = (Map) o;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(map.size());
            for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                writeBlock(out, keySerializer.serialize(entry.getKey()));
                writeBlock(out, valueSerializer.serialize(entry.getValue()));
            }
            out.close();
            return bytes.toByteArray();
        }

        public Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
            if (bytes.length == 0) {
                return null;
            }
            Map map = (Map) newInstance(mapClass);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            for (int n = in.readInt(); n > 0; n--) {
                Object key = readBlock(in, keySerializer);
                map.put(key, readBlock(in, valueSerializer));
            }
            return map;
        }
    }

    private static void writeBlock(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    /**
     * Reads one length-prefixed block; an empty block is null without asking the serializer.
     */
    private static Object readBlock(DataInputStream in, IObjectSerializer serializer)
            throws IOException, ClassNotFoundException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b.length == 0 ? null : serializer.deserialize(b);
    }

    private static Object newInstance(Class clazz) throws IOException {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + clazz.getName(), e);
        }
    }
}
