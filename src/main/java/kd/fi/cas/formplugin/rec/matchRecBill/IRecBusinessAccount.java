package kd.fi.cas.formplugin.rec.matchRecBill;

/**
 * Entry point for other modules that link receipt bills with their business documents: one JSON
 * request in, one JSON result out.
 */
public interface IRecBusinessAccount {

    /** Runs the operation the JSON request names and returns its result as JSON. */
    String operate(String params);
}
