/*
 * Holds one or more ints, reading and writing the slot at the inherited position; type tag 0.
 */
package app.value;

public final class IntValue extends Value {
    
    private int[] value;

    public IntValue() {
        value = new int[1];
        super.type = 0;
    }

    public IntValue(int size) {
        value = new int[size];
        super.type = 0;
    }

    @Override
    public final int asInt() {
        return value[position];
    }

    @Override
    public final String asString() {
        return "" + value[position];
    }

    @Override
    public final void setInt(int v) {
        this.value[super.position] = v;

    }

    @Override
    public final void setString(String value) {
        // Non-numeric text makes Integer.parseInt throw NumberFormatException.
        this.value[super.position] = Integer.parseInt(value);
    }

    @Override
    public final int length() {
        return value.length;
    }
}
