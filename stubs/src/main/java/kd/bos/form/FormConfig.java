/*
 * Stand-in for the host platform: the configuration of a form as it shows.
 */
package kd.bos.form;

public class FormConfig {
    private final ShowType showType;

    public FormConfig(ShowType showType) {
        this.showType = showType;
    }

    public ShowType getShowType() {
        return showType;
    }
}
