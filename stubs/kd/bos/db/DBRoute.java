// Platform stand-in: the database route of a statement; one in-memory store serves all.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
