/*
 * Stand-in for the host platform: where and how a shown form opens: modal or in a tab, the container it opens in, and its size.
 */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
