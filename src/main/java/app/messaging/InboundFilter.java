/*
 * Marker base class for filters applied to incoming messages.
 */
package app.messaging;

public abstract class InboundFilter extends app.messaging.FilterBase {
}
