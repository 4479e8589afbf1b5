/*
 * Stand-in for the host platform: a plug-in that receives the result of a signing it started.
 */
package kd.bos.form;

public interface SignCallbackLisenter {
    void signCallback(SignCallbackEvent evt);
}
