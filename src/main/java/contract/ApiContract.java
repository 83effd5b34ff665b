/*
 * Marker interface that gives the API contract the members of BaseContract.
 */
package contract;

import app.errors.BaseContract;

public interface ApiContract extends BaseContract {
}
