package kd.fi.pa.model.impl;

/**
 * @Description: three values handed back together: a key, an element and a value
 */
public class ThreeValueTuple<K, E, V> {

    private final K key;
    private final E element;
    private final V value;

    public ThreeValueTuple(K key, E element, V value) {
        this.key = key;
        this.element = element;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public E getElement() {
        return element;
    }

    public V getValue() {
        return value;
    }
}
