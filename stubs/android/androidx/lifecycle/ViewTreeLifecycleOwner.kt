/*
 * Stand-in for the Android part of androidx.lifecycle (ViewTreeLifecycleOwner), which only Google's
 * repository serves: a view finds the LifecycleOwner set on it or on its nearest parent.
 */
package androidx.lifecycle

import android.view.View
import java.util.WeakHashMap

private val owners = WeakHashMap<View, LifecycleOwner>()

fun View.setViewTreeLifecycleOwner(owner: LifecycleOwner?) {
    if (owner == null) owners.remove(this) else owners[this] = owner
}

fun View.findViewTreeLifecycleOwner(): LifecycleOwner? {
    var view: View? = this
    while (view != null) {
        owners[view]?.let { return it }
        view = view.parent as? View
    }
    return null
}

object ViewTreeLifecycleOwner {
    @JvmStatic
    fun get(view: View): LifecycleOwner? = view.findViewTreeLifecycleOwner()
}
