/*
 * Holds Values in three places. A static list is used as a stack through push and pop. A static
 * shared table and a per-instance table store entries under the key's hashCode rather than the
 * string. get checks the instance table first and then the shared one.
 */
package app.script.runtime;

import app.collections.ObjectList;
import app.value.Value;

@SuppressWarnings("unchecked")
public final class ValueCache  {
    
    /**
     * Used as a last-in, first-out stack by push and pop.
     */
    private static ObjectList largeCache = new ObjectList(100);

    /**
     * Shared by every instance and reached from outside only through putSmall and removeSmall.
     */
    private static SymbolTable smallCache = new SymbolTable();

    private SymbolTable localCache = null;

    public static synchronized void push(Value v) {
        largeCache.add(v);
    }
    public static synchronized Value pop() {
        if (largeCache.getCount() < 1) {
            // An empty stack yields null rather than an exception.
            return null;
        } else {
            Value v = (Value) largeCache.get(largeCache.getCount() - 1);
            largeCache.removeAt(largeCache.getCount() - 1);
            return v;
        }
    }

    public ValueCache() {
        localCache = new SymbolTable();
    }

    public final void clear(){
        localCache.clear();
    }
    public final boolean put(final String key, final Value v) {
        return localCache.put(key.hashCode(), v);
    }
    public final Value get(final String key) {
        Value v=null;
        v = (Value) localCache.get(key.hashCode());
        if (v == null) {
            // fall back to the shared table
            v = (Value) smallCache.get(key.hashCode());
        }
        return v;
    }
    public final void remove(final String key) {
        localCache.remove(key.hashCode());
    }
    
    public static boolean putSmall(String key, Value v) {
        return smallCache.put(key.hashCode(), v);
    }
    public static void removeSmall(String key) {
        smallCache.remove(key.hashCode());
    }

}
