/*
 * Stand-in for the host platform: an image; the view keeps the url it shows.
 */
package kd.bos.form.control;

public class Image extends Control {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
