package kd.fi.cas.sign;

import java.util.List;

/**
 * The work on a group of bills that needs the user's signature before it is carried out, run by a
 * {@link SignHandler}.
 */
public interface ISignExecutor {

    /** The text the user signs for these bills; empty or null when they need no signature. */
    String getSignData();

    /**
     * Carries out the work.
     *
     * @param signature the user's signature of getSignData(), null when none was needed
     * @return the error messages, empty when everything succeeded
     */
    List<String> execute(String signature);
}
