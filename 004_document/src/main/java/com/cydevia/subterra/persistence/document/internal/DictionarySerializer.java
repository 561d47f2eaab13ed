package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.collection.buffered.Dictionary;
import com.cydevia.core.util.collection.buffered.IObjectSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serializes strings as sequences of dictionary indexes to remove duplicates.
 */
public class DictionarySerializer implements IObjectSerializer, IDisposable {

    @NotNull
    private final Dictionary dict;
    private final char[] separators;

    public DictionarySerializer(@NotNull Dictionary dict) {
        this(dict, null);
    }

    /**
     * Dictionary based serialization of objects (currently restricted to strings).
     * <p>
     * Depending upon needs, user can say in which way we can split string into multiple
     * words by pointing only three separators.
     * 
     * @param dict where strings will be added for reverse mapping.
     * 
     * @param separators characters which points to words of a string. Supports exactly
     * three characters.
     * @see Dictionary
     */
    public DictionarySerializer(@NotNull Dictionary dict, @Nullable char[] separators) {
        this.dict = dict;
        this.separators = separators;
    }

    @NotNull
    @Override
    public byte[] serialize(@Nullable Object o) throws IOException {
        if (o == null) {
            return EMPTY_BYTE_ARRAY;
        }
        // Only strings are supported; any other type throws ClassCastException.
        String s = (String) o;
        List<Integer> idx = new ArrayList<>();
        int lastix = -1;
        int lastsep = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // 0 means the token has no separator in front of it; 1 to 3 select separators[0] to
            // separators[2].
            int sep = 0;
            // With no separators, the whole string becomes one token.
            if (this.separators != null) {
                if (ch == this.separators[0]) {
                    sep = 1;
                } else if (ch == this.separators[1]) {
                    sep = 2;
                } else if (ch == this.separators[2]) {
                    sep = 3;
                }
            }
            // At a separator the token excludes that character. At the last character the token
            // runs to the end, trailing separator included. An empty string yields no tokens and
            // zero bytes, which deserialize back to null.
            boolean end = i == s.length() - 1;
            if (sep > 0 || end) {
                String token = s.substring(lastix + 1, end ? s.length(): i);
                int t = this.dict.add(token);
                // The top 2 bits hold the separator before this token and the low 30 bits the
                // dictionary index, so indexes must stay below 2^30. For example, sep 2 and index
                // 5 give 0x80000005.
                int num = (lastsep << 30) | t;
                idx.add(num); //packing into one integer
                lastix = i;
                lastsep = sep;
            }
        }
        int count = idx.size();
        // 4 big-endian bytes per token.
        byte [] b = new byte [count << 2];
        for (int i = 0; i < count; i++) {
            int num = idx.get(i);
            int bix = (i << 2);
            b[bix++] = (byte)((num >> 24) & 0xff);
            b[bix++] = (byte)((num >> 16) & 0xff);
            b[bix++] = (byte)((num >> 8) & 0xff);
            b[bix++] = (byte)(num & 0xff);
        }
        return b;
    }

    @Nullable
    @Override
    public Object deserialize(@NotNull byte[] b) throws IOException, ClassNotFoundException {
        if (b.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int count = (b.length >> 2);
        for (int i = 0; i < count; i++) {
            int bix = i << 2;
            int num = ((b[bix++] & 0xff) << 24);
            num |= ((b[bix++] & 0xff) << 16);
            num |= ((b[bix++] & 0xff) << 8);
            num |= (b[bix++] & 0xff);
            // The mask drops the sign bits that the arithmetic shift copies in.
            int sep = (num >> 30) & 0x3;
            int t = num & 0x3fffffff;
            if (sep > 0) {
                // Needs the same separators that were used when serializing.
                sb.append(this.separators[sep - 1]);
            }
            sb.append(this.dict.get(t));
        }
        return sb.toString();
    }

    public void wakeUp(boolean wakeup) throws IOException {
        this.dict.wakeUp(wakeup);
    }

    @Override
    public void dispose() {
        this.dict.dispose();
    }
}
