package app.viewparent

import android.view.ViewParent

/**
 * Returns the parent of a ViewParent.
 */
object ParentGetter : (Any?) -> Any? {
  override fun invoke(view: Any?): Any? {
    // Throws ClassCastException when the argument is null or not a ViewParent.
    val parent = view as? ViewParent ?: throw ClassCastException("$view is not a ViewParent")
    return parent.parent
  }
}
