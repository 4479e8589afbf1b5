/*
 * Stand-in for the host platform: the actions a form sends to its client; the view keeps them in order so a driver can read them.
 */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);
}
