/*
 * Receives the calls that script functions pass on by name, with a flag that says whether the
 * result is pushed.
 */
package app.script.runtime;

interface ExternalHandler {
    void invoke(ValueCache params, String functionName, boolean keepResult);
}
