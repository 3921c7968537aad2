package app.messaging;

/**
 * Declares no members of its own beyond those of FilterBase.
 */
public abstract class OutboundFilter extends app.messaging.FilterBase {
}
