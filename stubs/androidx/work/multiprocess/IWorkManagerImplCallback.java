// Stand-in for androidx.work:work-multiprocess (not served by any registry here): only the members this project calls.
package androidx.work.multiprocess;

/**
 * Callback through which a remote WorkManager call reports back. The project only names it as a
 * parameter type.
 */
public interface IWorkManagerImplCallback {
}
