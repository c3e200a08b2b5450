// Stand-in for the host platform's OpenStyle: how and where a form opens.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    /** The size is the client's business: the stand-in shows no form, so it is not kept. */
    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
