/*
 * Abstract FilterBase subtype adding no members; FilterGuard.check accepts its instances.
 */
package app.messaging;

public abstract class Router extends app.messaging.FilterBase {
}
