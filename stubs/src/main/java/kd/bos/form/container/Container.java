// Stand-in for the host platform's Container: a panel holding other controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final java.util.List<Control> items = new java.util.ArrayList<>();

    /** The controls inside this one (for a grid, its column editors). */
    public java.util.List<Control> getItems() {
        return items;
    }
}
