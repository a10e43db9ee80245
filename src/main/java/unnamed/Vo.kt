package unnamed

abstract class Vo : wr(), so, sf, On {
    @JvmField
    var f: ap? = null

    /**
     * Loops until this node is unlinked or the state no longer refers to it.
     */
    final override fun a() {
        val job = j()
        while (true) {
            val state = job.H()
            if (state !is Vo) {
                // O nó está numa lista: desliga-o dela.
                if (state is On && state.d() != null) {
                    while (true) {
                        val next = g()
                        // Returns without change when the successor is a QB or this node itself.
                        if (next is QB) return
                        if (next === this) return
                        next as wr
                        // The QB for next is cached in wr.e and reused, so every remover installs
                        // the same instance.
                        var removed = wr.e.get(next) as QB?
                        if (removed == null) {
                            removed = QB(next)
                            wr.e.set(next, removed)
                        }
                        do {
                            if (wr.c.compareAndSet(this, next, removed)) {
                                next.e()
                                return
                            }
                        } while (wr.c.get(this) === next)
                    }
                }
                return
            }
            if (state !== this) return
            // Este nó é o próprio estado do job: troca-o pelo estado vazio.
            do {
                // The CAS is retried while the job's state is still this node. A changed state is
                // read again by the outer loop.
                if (ap.c.compareAndSet(job, state, zJ.h)) return
            } while (ap.c.get(job) === state)
        }
    }

    final override fun d(): Tv? = null

    final override val isActive: Boolean
        get() = true

    /**
     * Throws if f was never set.
     */
    fun j(): ap = f ?: throw UninitializedPropertyAccessException("lateinit property job has not been initialized")

    final override fun toString(): String =
        "${javaClass.simpleName}@${Ic.B(this)}[job@${Ic.B(j())}]"
}
