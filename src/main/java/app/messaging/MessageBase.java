/*
 * Empty abstract base that marks subtypes as cloneable and declares no members.
 */
package app.messaging;

public abstract class MessageBase implements Cloneable
{
}
