// Stand-in for the host platform's MessageBoxResult: the button the user pressed.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No;

    public int getValue() {
        return ordinal();
    }
}
