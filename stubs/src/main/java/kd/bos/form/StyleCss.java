// Stand-in for the host platform's StyleCss: the size a form opens with (not kept: the stand-in shows no form).
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
