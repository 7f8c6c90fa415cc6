/*
 * A Runnable whose run method does nothing.
 */
package com.seldaro.ddl.communication;

public class SocketCommunicator implements Runnable {
	

	@Override
	public void run() {
	}
}
