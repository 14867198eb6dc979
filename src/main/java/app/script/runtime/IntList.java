/*
 * Stores ints in an array that grows by one slot whenever it fills, with the mutators synchronized
 * on the instance. indexOf scans linearly, removeAt shifts later values left, and clear only
 * resets the count.
 */
package app.script.runtime;

public final class IntList {

    private int data[];
    private int capacity=1;
    private int count=0;

    public IntList(){
        super();
        this.data=new int[capacity];
    }

    private synchronized  void ensureCapacity(int size){
        // A size below the current count is ignored, so the stored values are never cut off.
        if (size < count) {
            return;
        }
        if (count > 0) {
            int tmp[] = this.data;
            this.data = new int[size];
            System.arraycopy(tmp, 0, this.data, 0, count);
        }else{
            this.data = new int[size];
        }
        this.capacity = size;
    }

    public final synchronized  boolean add(int value) {
        try{
            // When full, add grows by one slot and copies every stored value: from capacity 1, the
            // second add grows to 2 and the third to 3.
            if (count >= capacity) {
                ensureCapacity(capacity + 1);
            }

            this.data[count] = value;
            count++;
            return true;
        }catch(Exception e){

        }
        return false;
    }

    public final synchronized int indexOf(int value){
        for (int i = 0; i < count; i++){
            if(this.data[i] == value){
                return i;
            }
        }
        return -1;
    }

    public final synchronized void removeAt(int idx){
        if(idx >= 0 && idx < count){
            // shift the following elements one slot to the left
            System.arraycopy(this.data, idx + 1, this.data, idx, this.count - idx - 1);
            this.count--;
        }
    }

    /**
     * Old values stay in the array and are overwritten by later adds.
     */
    public final synchronized void clear(){
        this.count = 0;
    }

    public final int size(){
        return count;
    }

}
