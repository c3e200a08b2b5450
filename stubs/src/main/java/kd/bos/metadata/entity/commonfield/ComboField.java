// Stand-in for the host platform's ComboField: the design metadata of a drop-down field.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field {
}
