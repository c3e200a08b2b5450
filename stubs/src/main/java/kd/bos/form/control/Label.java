// Stand-in for the host platform's Label: a text on the form.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        log("setText " + key + " = " + text);
    }
}
