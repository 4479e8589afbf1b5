/*
 * Stand-in for the host platform: where a shown form opens.
 */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
