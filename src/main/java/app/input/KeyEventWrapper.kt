/*
 * Wraps a KeyEvent so that equality and hashing follow the wrapped event, which lets wrappers act
 * as map or set keys.
 */
package app.input

import android.view.KeyEvent

class KeyEventWrapper(val event: KeyEvent) {

    override fun equals(other: Any?): Boolean {
        return if (other is KeyEventWrapper) event == other.event else false
    }

    override fun hashCode(): Int {
        return event.hashCode()
    }

    override fun toString(): String {
        return "KeyEvent(nativeKeyEvent=$event)"
    }
}
