/*
 * Represents an absent value with type tag 2: it reads as 0 or null and ignores writes.
 */
package app.value;

public final class NullValue extends Value {
    
    public NullValue() {
        super.type = 2;
    }

    @Override
    public final int asInt() {
        return 0;
    }

    @Override
    public final String asString() {
        return null;
    }

    @Override
    public final void setInt(int value) {

    }

    @Override
    public final void setString(String value) {

    }

    @Override
    public final int length() {
        return 0;
    }
}
