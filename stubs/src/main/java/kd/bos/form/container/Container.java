// Stand-in for the host platform's Container: a panel holding other controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
