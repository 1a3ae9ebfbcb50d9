/*
 * Kinds of host that a request casts its stored host object to.
 */
package app.permission;

enum RequestHostType {
    ACTIVITY,
    V4_FRAGMENT,
    FRAGMENT
}
