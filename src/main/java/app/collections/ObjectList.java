/*
 * A growable, synchronized list of objects backed by an array. count marks how many leading slots
 * are in use, and capacity mirrors the array length. Reads and writes outside 0..count-1 are
 * ignored or return null instead of throwing. Removal shifts later elements left, so the used
 * slots stay contiguous from index 0.
 */
package app.collections;

public final class ObjectList {

    private int capacity = 1;

    private Object elements[];

    private int count = 0;


    public ObjectList() {
        elements = new Object[capacity];
    }

    public ObjectList(int capacity) {
        this.capacity = 100;
        elements = new Object[this.capacity];
    }


    /**
     * add calls this with capacity + 1, so once the list is full the array grows by a single slot
     * on each add, and each such add copies all count elements.
     */
    private synchronized void ensureCapacity(int minCapacity) {
        if (minCapacity < count) {
            return;
        }

        if (count > 0) {
            Object oldElements[] = elements;
            elements = new Object[minCapacity];
            System.arraycopy(oldElements, 0, elements, 0, count);
        } else {
            elements = new Object[minCapacity];
        }

        this.capacity = minCapacity;
    }


    /**
     * Any Exception raised while growing or storing becomes a false result instead of propagating.
     */
    public final synchronized boolean add(Object str) {
        try {
            if (count >= capacity) {
                ensureCapacity(capacity + 1);
            }

            elements[count] = str;
            count++;
            return true;

        } catch (Exception e) {
            return false;
        }

    }

    public final synchronized Object set(Object obj, int idx) {

        if (idx < 0 || idx >= count)
            return null;

        Object old = elements[idx];

        elements[idx] = obj;

        return old;
    }

    public final synchronized Object get(int index) {

        if (index < 0 || index >= count)
            return null;

        return elements[index];
    }

    private synchronized int indexOf(Object obj) {

        for (int i = 0; i < count; i++) {
            if (elements[i].equals(obj)) {
                return i;
            }
        }

        return -1;
    }

    public final synchronized void removeAt(int index) {
        if (index < 0 || index >= count) {
            return;
        }

        // Shifts the elements after index one slot left; for count 5 and index 1 this copies the 3
        // elements in slots 2..4 into slots 1..3.
        System.arraycopy(elements, index + 1, elements, index,
                count - index - 1);

        count--;
        // Clears the now unused last slot so the list no longer holds a reference to the element
        // that was moved down.
        elements[count] = null;
    }

    public final synchronized void remove(Object object) {
        int index;

        index = indexOf(object);

        if (index != -1) {
            removeAt(index);
        }
    }

    public final synchronized void clear() {

        for (int i = 0; i < count; i++) {
            elements[i] = null;
        }

        count = 0;
    }

    public final boolean isEmpty() {
        if (count == 0) {
            return true;
        }

        return false;
    }

    public final int getCount() {
        return this.count;
    }
}
