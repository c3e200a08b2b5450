// Stand-in for the host platform's Button: a button on a form; plugins hear its clicks.
package kd.bos.form.control;

public class Button extends Control {
}
