/*
 * Common cloneable base for the inbound and outbound filter types.
 */
package app.messaging;

public abstract class FilterBase implements java.lang.Cloneable {
}
