/*
 * Holds one or more strings at the inherited position, with type tag 1; int access converts
 * through decimal text.
 */
package app.value;

public final class StringValue extends Value {
    
    private String[] value;

    public StringValue() {
        value = new String[1];
        super.type = 1;
    }

    public StringValue(int size) {
        value = new String[size];
        super.type = 1;
    }

    @Override
    public final int asInt() {
        // A null or non-numeric slot makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(value[super.position]);
    }

    @Override
    public final String asString() {
        return value[super.position];
    }

    @Override
    public final void setInt(int v) {
        this.value[super.position] = "" + v;

    }

    @Override
    public final void setString(String value) {
        this.value[super.position] = value;
    }

    @Override
    public final int length() {
        return value.length;

    }
}
