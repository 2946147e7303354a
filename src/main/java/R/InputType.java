/*
 * Wraps an int input kind as a value type whose instances are equal when their ints match, and
 * whose toString names 1 as Touch and 2 as Keyboard.
 */
package R;

public final class InputType {
    public final int type;

    public InputType(int type) {
        this.type = type;
    }

    @Override
    public final boolean equals(Object obj) {
        if ((obj instanceof InputType) && this.type == ((InputType) obj).type) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.type);
    }

    @Override
    public final String toString() {
        int type = this.type;
        // Any other value, such as 0 or 3, prints as Error.
        return type == 1 ? "Touch" : type == 2 ? "Keyboard" : "Error";
    }
}
