package com.zallavia.pc;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the back end: loads the two Spring contexts that SchedulerTimerTriger names, which start
 * the Quartz scheduler with every job. The settings file named by -Dparacloud.config overrides the
 * defaults.
 */
public class SchedulerApplication {

	public static final String[] CONTEXTS = {
			"classpath:/resources/configuration/spring-config/security-broker-scheduler-context.xml",
			"classpath:/resources/configuration/spring-config/scheduler-context.xml" };

	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXTS);
		context.registerShutdownHook();
	}
}
