package kd.fi.cas.sign;

import kd.bos.form.SignCallbackLisenter;

/**
 * A plug-in that starts the signing of bills through a {@link SignHandler}; the host hands it the
 * signature through signCallback.
 */
public interface ISignInvoker extends SignCallbackLisenter {
}
