/*
 * a() returns the Random stored in a holder that is created once for each instance.
 */
package app.random

import java.util.Random

class RandomSelectionGroup : X3.a_2() {

    private val randomHolder = X3.b_2(0)

    override fun a(): Random {
        return randomHolder.get()
    }

}
