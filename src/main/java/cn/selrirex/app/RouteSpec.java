/*
 * One entry of UrlPolicy's route table: the route name sent to the page, the query key it takes,
 * the parameter name the value is sent under, and whether it is reachable only from an HTTPS
 * fragment.
 */
package cn.selrirex.app;

public final class RouteSpec {
    public final String route;
    public final String key;
    public final String paramName;
    public final boolean fragmentOnly;

    public RouteSpec(String route, String key, String paramName, boolean fragmentOnly) {
        this.route = route;
        this.key = key;
        this.paramName = paramName;
        this.fragmentOnly = fragmentOnly;
    }
}
