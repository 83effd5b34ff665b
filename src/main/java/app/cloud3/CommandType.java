/*
 * Fixed numeric ids for command kinds; EventsReport sends EVENTS's id 1 under "s".
 */
package app.cloud3;

public enum CommandType {
    EVENTS(1), CONTROL(2), PRESCAN(4);

    private int id;

    CommandType(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }
}
