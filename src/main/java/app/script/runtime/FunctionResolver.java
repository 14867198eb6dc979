/*
 * Supplies results for calls that are neither built in nor among the loaded functions.
 */
package app.script.runtime;

import app.value.Value;

public interface FunctionResolver {
    
    
    Value resolve(ValueCache locals, String name);
    
}
