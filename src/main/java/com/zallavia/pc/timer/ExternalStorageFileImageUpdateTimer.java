/*
 * Defines a Quartz job bean for scheduled per-cloud work that holds an autowired configuration
 * registry and a logger. Spring's QuartzJobBean calls executeInternal each time the trigger fires.
 */
package com.zallavia.pc.timer;

import com.zallavia.paracloud.constant.CloudConfigRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.StatefulJob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz keeps the job data map after each run and never runs two instances of this job at once.
 * Implementing StatefulJob asks for the same behaviour through a marker interface.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ExternalStorageFileImageUpdateTimer extends QuartzJobBean implements StatefulJob {
    
	@Autowired
	CloudConfigRegistry registry;

	private static Logger logger = LogManager.getLogger(ExternalStorageFileImageUpdateTimer.class);

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
	}

}
