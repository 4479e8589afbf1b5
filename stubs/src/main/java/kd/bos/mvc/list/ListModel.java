/*
 * Stand-in for the host platform: the data side of a list control: the provider that fetches its rows.
 */
package kd.bos.mvc.list;

public class ListModel {
    private ListDataProvider provider = new ListDataProvider();

    public ListDataProvider getProvider() {
        return provider;
    }

    public void setProvider(ListDataProvider provider) {
        this.provider = provider;
    }
}
