/*
 * Base for pool-run requests: it holds the RestMsg that a subclass's run reads, and DDLPROTOCOL is
 * one static instance shared by all tasks.
 */
package com.seldaro.ddl.communication.task;

import com.seldaro.ddl.communication.RestMsg;
import com.seldaro.ddl.protocol.DDLProtocol;

public abstract class Task implements Runnable {
	
	protected static final DDLProtocol DDLPROTOCOL = new DDLProtocol();
	
	protected RestMsg msg;
	
	public Task(RestMsg msg) {
		this.setMsg(msg);
	}
	

	public void setMsg(RestMsg msg) {
		this.msg = msg;
	}

	public RestMsg getMsg() {
		return msg;
	}
	
	

}
