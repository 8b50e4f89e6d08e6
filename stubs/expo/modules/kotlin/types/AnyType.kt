// Stand-in for expo-modules-core 57: argument types and their conversion from the values JavaScript
// passes (strings, arrays as lists, null) to the parameter types the app's functions declare (String,
// String?, Array<String>).
package expo.modules.kotlin.types

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.types.descriptors.TypeDescriptor
import expo.modules.kotlin.types.descriptors.toTypeDescriptor
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

interface TypeConverterProvider

class AnyType(val typeDescriptor: TypeDescriptor, val converterProvider: TypeConverterProvider? = null) {
  val isNullable: Boolean get() = typeDescriptor.kType.isMarkedNullable

  fun convert(value: Any?): Any? = convertValue(value, typeDescriptor.kType)
}

inline fun <reified T> toAnyType(converterProvider: TypeConverterProvider? = null): AnyType =
  AnyType(typeOf<T>().toTypeDescriptor(), converterProvider)

class NullArgumentException : CodedException("Cannot assign null to a non-optional type")

class TypeCastException(value: Any, target: Class<*>) :
  CodedException("Cannot cast '$value' (${value.javaClass.simpleName}) to ${target.simpleName}")

private fun convertValue(value: Any?, type: KType): Any? {
  if (value == null) {
    if (type.isMarkedNullable) return null
    throw NullArgumentException()
  }
  val kClass = type.classifier as? KClass<*> ?: return value
  val target = kClass.javaObjectType
  val elementType = type.arguments.firstOrNull()?.type
  // Only String targets and arrays passed as lists convert; any other declared type, such as Int
  // or Boolean, throws TypeCastException, where Expo converts JavaScript numbers, booleans and
  // maps.
  val converted: Any? = when {
    target == String::class.java -> value as? String
    target.isArray -> (value as? List<*>)?.let { items ->
      val componentType = elementType?.classifier as? KClass<*>
      val array = java.lang.reflect.Array.newInstance(componentType?.javaObjectType ?: Any::class.java, items.size)
      items.forEachIndexed { i, item ->
        java.lang.reflect.Array.set(array, i, if (elementType == null) item else convertValue(item, elementType))
      }
      array
    }
    else -> null
  }
  return converted ?: throw TypeCastException(value, target)
}
