// Stand-in for the support-v4 ArrayMap (obfuscated name j): keys and values reachable by index.
// Wraps the platform android.util.ArrayMap, which is final.
package android.support.v4.f;

import android.util.ArrayMap;

public class j<K, V> {
    private final ArrayMap<K, V> map;

    public j() {
        map = new ArrayMap<K, V>();
    }

    public j(int capacity) {
        map = new ArrayMap<K, V>(capacity);
    }

    public int size() {
        return map.size();
    }

    /** Key at an index. */
    public K b(int index) {
        return map.keyAt(index);
    }

    /** Value at an index. */
    public V c(int index) {
        return map.valueAt(index);
    }

    /** Sets the value at an index, returning the old one. */
    public V a(int index, V value) {
        return map.setValueAt(index, value);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public V get(Object key) {
        return map.get(key);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }
}
