// Stand-in for the host platform's MulBasedataEdit: a lookup of several records.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
