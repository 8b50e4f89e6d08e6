// Stand-in for expo-modules-core 57: the description of a declared parameter type.
package expo.modules.kotlin.types.descriptors

import kotlin.reflect.KType

class TypeDescriptor(kTypeProvider: () -> KType) {
  val kType: KType by lazy(kTypeProvider)
}

fun KType.toTypeDescriptor(): TypeDescriptor = TypeDescriptor { this }
