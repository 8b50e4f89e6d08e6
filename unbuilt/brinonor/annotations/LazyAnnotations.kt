/*
 * Supplies annotation descriptors for an annotation owner on demand, converting each raw
 * annotation through a memoized function built from the context in init. Single lookups prefer the
 * converted annotation found on the owner and otherwise use ph.d_2.a. Iteration combines the
 * converted annotations with the result of ph.d_2.a for ch.o_2.a_2.y.
 */
package brinonor.annotations

internal class LazyAnnotations(
    private val c: DescriptorContext,
    annotationOwner: vh.d_2,
    private val skipSourceAnnotations: Boolean = false
) : gh.h_2 {
    private val annotationOwner: vh.d_2

    private val annotationsMap: Vh.h_2<vh.a_2, gh.c_2>

    /**
     * True only when the owner lists no annotations and its G() call returns false.
     */
    override fun isEmpty(): Boolean =
        this.annotationOwner.getAnnotations().isEmpty() && !this.annotationOwner.G()

    init {
        this.annotationOwner = annotationOwner
        // Each raw annotation is converted through ph.d_2.e with skipSourceAnnotations passed
        // along.
        this.annotationsMap = c.a().u().f { annotation: vh.a_2 ->
            ph.d_2.e(annotation, c, skipSourceAnnotations)
        }
    }

    override fun i(fqName: Eh.c_2): gh.c_2? {
        val findAnnotation = this.annotationOwner.i(fqName)
        if (findAnnotation != null) {
            val descriptor = this.annotationsMap.invoke(findAnnotation)
            if (descriptor != null) {
                return descriptor
            }
        }
        // Reached when the owner has no annotation for fqName or when the conversion gave null.
        return ph.d_2.a(fqName, this.annotationOwner, c)
    }

    override operator fun iterator(): Iterator<gh.c_2> {
        return ii.l_2.B(
            ii.l_2.P(
                ii.l_2.L(
                    Bg.u_2.e0(this.annotationOwner.getAnnotations()),
                    this.annotationsMap
                ),
                ph.d_2.a(
                    ch.o_2.a_2.y,
                    this.annotationOwner,
                    c
                )
            )
        ).iterator()
    }
}
