// Stand-in for androidx.fragment's obfuscated internals that the transition jobs reach (M_2, E0_2,
// s0_2, e_2, n_2), with only the members they call; the other type names are this stand-in's own.
package androidx.fragment.app

class M_2 {
    @JvmField val stopActions = ArrayList<Runnable?>()
}

/** A fragment operation: [c] is the fragment it moves. */
class E0_2(@JvmField val c: OperationFragment)

/** A fragment as the transition job sees it; it counts the lookups of its enter transition callback. */
class OperationFragment(private val enterTransitionCallback: Any?) {
    @JvmField var lookups = 0

    fun getEnterTransitionCallback(): Any? {
        lookups++
        return enterTransitionCallback
    }
}

object s0_2 {
    @JvmField val a: Any? = null
}

/** A transition effect; `c.a.c(effect)` marks it completed on its controller. */
class e_2(@JvmField val c: Operation) {
    class Operation(@JvmField val a: Controller)

    class Controller {
        @JvmField val completed = ArrayList<e_2>()

        fun c(effect: e_2) {
            completed.add(effect)
        }
    }
}

class n_2(@JvmField val o_2: Boolean)
