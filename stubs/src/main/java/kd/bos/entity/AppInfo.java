/*
 * Stand-in for the host platform: a deployed application. In the stand-in an application is
 * identified by its number, so its id is its number.
 */
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
