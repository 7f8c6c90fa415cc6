/*
 * addTask wraps a RestMsg in a GetTask or PostTask and hands it to the ThreadPoolService
 * singleton, so the call returns before the request runs.
 */
package com.seldaro.ddl.communication;

import com.seldaro.ddl.communication.task.GetTask;
import com.seldaro.ddl.communication.task.PostTask;
import com.seldaro.ddl.communication.task.Task;
import com.seldaro.ddl.communication.task.ThreadPoolService;

public class RestClient {
	/**
	 * The server's address; the system property ddl.url points it elsewhere.
	 */
	public static final String DDL_URL = System.getProperty("ddl.url", "http://www.app-server.example:8080");
	
	public enum TaskMehod {
		GET, POST
	}

	public static void addTask(TaskMehod method, RestMsg restMsg) {
		Task task;
		// Any method except GET becomes a POST; a null method throws NullPointerException from the
		// switch.
		switch (method) {
		case GET:
			
			task = new GetTask(restMsg);
			break;

		case POST:
		default:
			task = new PostTask(restMsg);
			break;
		}
		
		ThreadPoolService.getInstance().execute(task);
	}
}
