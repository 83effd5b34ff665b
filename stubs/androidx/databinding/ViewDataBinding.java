// Stand-in for androidx.databinding:databinding-runtime (not served by any registry here): only the members this project calls.
package androidx.databinding;

/**
 * Base of generated data-binding classes. The project only names it as the mapper's result type.
 */
public abstract class ViewDataBinding {
}
