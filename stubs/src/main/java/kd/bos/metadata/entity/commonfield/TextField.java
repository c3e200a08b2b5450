// Stand-in for the host platform's TextField: the design metadata of a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
