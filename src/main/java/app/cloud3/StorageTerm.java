/*
 * Maps short and long storage terms to the ids 1 and 2.
 */
package app.cloud3;

public enum StorageTerm {
    SHORT_TERM(1), LONG_TERM(2);

    private int type;

    StorageTerm(int type) {
        this.type = type;
    }

    public int getId() {
        return this.type;
    }
}
