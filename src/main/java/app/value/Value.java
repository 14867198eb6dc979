/*
 * Base for array-backed values: each subclass reads and writes the slot chosen by position and
 * sets its own type tag. The factories build and fill a subclass instance.
 */
package app.value;

public abstract class Value {
    protected int position = 0;
    /**
     * Subclasses overwrite this tag: 0 for ints, 1 for strings, 2 for null.
     */
    protected byte type = 1;

    public static Value forInt(int v) {
        IntValue value = new IntValue();
        value.setInt(v);
        return value;
    }

    public static Value forString(String v) {
        StringValue value = new StringValue();
        value.setString(v);
        return value;
    }

    public static Value forStrings(String[] v) {
        StringValue value = new StringValue(v.length);
        for (int i = 0; i < v.length; i++) {
            value.setPosition(i);
            value.setString(v[i]);
        }
        // Each slot is filled by moving the cursor, which is then reset. For {"a","b"}, length is
        // 2 and asString returns "a".
        value.setPosition(0);
        return value;
    }

    public final byte getType() {
        return type;
    }

    public abstract int asInt();

    public abstract String asString();

    public abstract void setInt(int v);

    public abstract void setString(String value);

    public abstract int length();

    public final void setPosition(int position) {
        this.position = position;
    }

    public final int getPosition() {
        return position;
    }
}
