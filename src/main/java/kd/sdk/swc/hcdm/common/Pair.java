package kd.sdk.swc.hcdm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together, a key and a value; for example a grade id and a rank id, or the lower and upper end of a
 * range.
 *
 * @param <K> type of the key
 * @param <V> type of the value
 */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private K key;

    private V value;

    /**
     * Leaves key and value null until they are set.
     */
    public Pair() {
    }

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) other;
        // Compares by key and value, with null equal to null. Type arguments are erased, so new
        // Pair<Long, Long>(1L, 2L) equals a Pair<Object, Object> holding the same two values.
        return Objects.equals(key, pair.key) && Objects.equals(value, pair.value);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, so pairs work as HashMap keys. Calling a setter after insertion
        // changes the hash and strands the entry.
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        // For example, key 10 and value 20 give "(10, 20)".
        return "(" + key + ", " + value + ")";
    }
}
