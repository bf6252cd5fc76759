/*
 * Merges the dex element arrays of two class loaders through reflection. installPatch reads the
 * private pathList of each loader and that pathList's dexElements array. It then concatenates the
 * patch elements first and the app elements second, and writes the result back into the app
 * loader's pathList. The helpers pass null through, so a null patch loader makes installPatch
 * return false without writing anything.
 */
package com.ld.sdk.patch

import android.content.Context
import dalvik.system.DexClassLoader
import java.lang.reflect.Array
import java.lang.reflect.Field

// Puts the patch loader's dex elements in front of the app class loader's own.
object DexPatcher {
    val instance get() = this

    @Throws(NoSuchFieldException::class, IllegalAccessException::class, ClassNotFoundException::class)
    fun installPatch(context: Context, dexClassLoader: DexClassLoader?): Boolean {
        val classLoader = context.classLoader
        // Order matters: the patch loader's elements come first, so a class that both loaders
        // contain resolves to the patched copy.
        val dexCombined = combineArrays(
            getDexElements(getPathList(dexClassLoader)),
            getDexElements(getPathList(classLoader)),
        )

        val pathList = getPathList(classLoader)

        if (dexCombined != null && pathList != null) {
            // The field is looked up on pathList's runtime class, so that class must declare
            // dexElements itself.
            setDexElements(pathList, pathList.javaClass, dexCombined)
            return true
        }

        return false
    }

    @Throws(Exception::class)
    private fun getPathList(baseDexClassLoader: Any?): Any? {
        // pathList is declared on BaseDexClassLoader, and getDeclaredField does not search
        // superclasses, so the lookup uses that class rather than the loader's own subclass.
        val clazz = Class.forName("dalvik.system.BaseDexClassLoader")
        return baseDexClassLoader.getField(clazz, "pathList")
    }

    @Throws(Exception::class)
    private fun getDexElements(pathList: Any?): Any? {
        if (pathList == null) {
            return null
        }

        return pathList.getField(pathList.javaClass, "dexElements")
    }

    @Throws(Exception::class)
    private fun Any?.getField(clazz: Class<*>, fieldName: String): Any? {
        if (this == null) {
            return null
        }

        val field: Field = clazz.getDeclaredField(fieldName)
        // Required because these fields are private.
        field.isAccessible = true
        return field[this]
    }

    @Throws(Exception::class)
    private fun setDexElements(baseDexClassLoader: Any, clazz: Class<*>, dexCombined: Any?) {
        val field: Field = clazz.getDeclaredField("dexElements")
        field.isAccessible = true
        field[baseDexClassLoader] = dexCombined
    }


    private fun combineArrays(
        firstArray: Any?,
        secondArray: Any?,
    ): Any? {
        if (firstArray == null || secondArray == null) {
            return null
        }

        // The combined array keeps the first array's element type, and a non-array first argument
        // yields null.
        val clazz = firstArray.javaClass.componentType ?: return null
        val firstLength = Array.getLength(firstArray)
        val secondLength = Array.getLength(secondArray)
        val totalLength = firstLength + secondLength

        val combinedArray = Array.newInstance(clazz, totalLength)

        // For example, lengths 2 and 3 give a 5-slot array: indexes 0-1 copy the first array, and
        // indexes 2-4 copy the second array's indexes 0-2.
        for (index in 0 until totalLength) {
            if (index < firstLength) {
                Array.set(combinedArray, index, Array.get(firstArray, index))
            } else {
                Array.set(combinedArray, index, Array.get(secondArray, index - firstLength))
            }
        }

        return combinedArray
    }
}
