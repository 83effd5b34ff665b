// Stand-in for androidx.databinding:databinding-runtime (not served by any registry here): only the members this project calls.
package androidx.databinding;

/**
 * Supplies binding adapters to generated bindings. The project passes it through as a type only.
 */
public interface DataBindingComponent {
}
