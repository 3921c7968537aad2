/*
 * Abstract pool task base adding only a protected connected flag, initially false.
 */
package app.proxy;

import app.pool.PoolTask;

public abstract class ProxyConnection extends PoolTask
{
	protected boolean connected = false;
}
