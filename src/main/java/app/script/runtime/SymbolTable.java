/*
 * Maps int keys to objects using two parallel lists, where the key at index i belongs to the value
 * at index i. put never replaces an entry: it returns false when the key already exists, and get
 * returns null for a missing key.
 */
package app.script.runtime;

import app.collections.ObjectList;

public final class SymbolTable {

    /**
     * Public so callers can remove entries by position; both lists must always be changed at the
     * same index.
     */
    public IntList     keys = new IntList();
    public ObjectList  values = new ObjectList();


    public final synchronized void clear() {
        keys.clear();
        values.clear();
    }

    public final synchronized int size() {
        return keys.size();
    }

    private synchronized int indexOfKey(int key) {  
        return keys.indexOf(key);
    }
    
    public final synchronized boolean put(int key, Object value) {
        
        int i = indexOfKey(key);    
        
        if (i < 0) {
            keys.add(key);
            values.add(value);
            return true;
        }
        
        return false;
    }

    public final synchronized Object get(int key) {
        int i = indexOfKey(key);
        
        if (i < 0) return null;
        
        return values.get(i);
    }
   

    public final Object valueAt(int index) {
        return values.get(index);
    }
    
    
    public final synchronized void remove(int key) {
        int i = indexOfKey(key);

        if (i == -1) return;
        
        keys.removeAt(i); 
        values.removeAt(i);
    }
}
