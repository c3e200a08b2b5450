// Stand-in for the host platform's ShowType: where a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
