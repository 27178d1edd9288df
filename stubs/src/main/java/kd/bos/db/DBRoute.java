/*
 * Stand-in for the host platform's kd.bos.db.DBRoute: names the database a call goes to. DB reads
 * each route's connection from the settings db.<route>.url, .user and .password.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");

    final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
