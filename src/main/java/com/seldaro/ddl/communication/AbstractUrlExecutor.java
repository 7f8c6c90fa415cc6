/*
 * Shared defaults for executors: read and connect timeouts in milliseconds, plus total and
 * per-host pool limits.
 */
package com.seldaro.ddl.communication;

public abstract class AbstractUrlExecutor implements UrlExecutor {

	protected static final int DEFAULT_READ_TIMEOUT = 5000;

	protected static final int DEFAULT_CONNECT_TIMEOUT = 5000;

	protected static final int DEFAULT_MAX_CONNECTIONS = 5;

	protected static final int DEFAULT_MAX_CONNECTIONS_PER_HOST = 2;
}
