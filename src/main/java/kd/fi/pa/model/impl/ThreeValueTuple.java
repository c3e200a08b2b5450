package kd.fi.pa.model.impl;

/**
 * @Description: values handed back together: an element and a value (K types a key that no caller reads)
 */
public class ThreeValueTuple<K, E, V> {

    private final E element;
    private final V value;

    public ThreeValueTuple(E element, V value) {
        this.element = element;
        this.value = value;
    }

    public E getElement() {
        return element;
    }

    public V getValue() {
        return value;
    }
}
