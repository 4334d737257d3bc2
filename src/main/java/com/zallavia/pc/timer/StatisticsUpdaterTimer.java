/*
 * Collects crawl, request, device and user figures for one cloud, packs them into a
 * CloudInformationElement, marshals it to XML and posts it over HTTPS to the vendor API's
 * /statistic endpoint. sendStatisticsForGivenCloud drives this path: it queries the two statistics
 * services, fillCloudInformationDetails and toDeviceListElement build the element, and
 * sendStatisticToZallavia sends the request and returns the HTTP status or a negative failure
 * code.
 */
package com.zallavia.pc.timer;

import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;
import com.zallavia.paracloud.element.CloudInformationElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceListElement;
import com.zallavia.paracloud.util.JaxBSerializerHelper;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.psc.service.CrawlStatisticsCollector;
import com.zallavia.psc.service.UserAndDeviceStatisticService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * This class does the job for sending statistics for each cloud to CRM. This
 * implements Quartz <code>Job</code> interface and uses injector
 * provided by Spring-Quartz integration.
 * 
 * 
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class StatisticsUpdaterTimer extends QuartzJobBean {

	/**
	 * Returned when the request fails before any HTTP status is read; because it is negative, it
	 * cannot be mistaken for a real status code.
	 */
	private static final int STATUS_FAILED = -10;
	private Logger logger = LogManager.getLogger(StatisticsUpdaterTimer.class);
	private static final String IO_EXCEPTION = "IOException  ";
	@Autowired
	CloudConfigRegistry registry;
	
	/**
	 * Supplies the per-cloud totals of crawl, delete, DOD, download and upload requests.
	 */
	private CrawlStatisticsCollector crawlStatisticsCollector;
	/**
	 * Supplies newly created or modified devices and the device and user counts.
	 */
	private UserAndDeviceStatisticService userAndDeviceStatisticService;
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	
	public void setCrawlStatisticsCollector(CrawlStatisticsCollector crawlStatisticsCollector) {
		this.crawlStatisticsCollector = crawlStatisticsCollector;
	}
	
	public void setUserAndDeviceStatisticService(UserAndDeviceStatisticService userAndDeviceStatisticService) {
		this.userAndDeviceStatisticService = userAndDeviceStatisticService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
	}

	/**
	 * Each figure is a separate query by cloud id and name; the device count passes false as its
	 * third argument.
	 */
	protected void sendStatisticsForGivenCloud(int cloudId, String cloudName, Cloud cloud) {
		logger.debug("here0");
		Map<String, Long> fileTypeCount = crawlStatisticsCollector.getFileTypeCount(cloudId, cloudName);
		List<Device> devices = userAndDeviceStatisticService.getNewlyCreatedAndModifiedDevices(cloudId, cloudName);
		
		long crawlRequestCount = crawlStatisticsCollector.getTotalNumberOfCrawlRequest(cloudId, cloudName);
		long deleteRequestCount = crawlStatisticsCollector.getTotalNumberOfDeleteRequest(cloudId, cloudName);
		long dodRequestCount = crawlStatisticsCollector.getTotalNumberOfDODRequest(cloudId, cloudName);
		long downloadRequestCount = crawlStatisticsCollector.getTotalNumberOfDownloadRequest(cloudId, cloudName);
		long uploadRequestCount = crawlStatisticsCollector.getTotalNumberOfUploadRequest(cloudId, cloudName);
		
		long deviceCount = userAndDeviceStatisticService.getNumberOfDevicePresent(cloudId, cloudName, false);
		long userCount = userAndDeviceStatisticService.getNumberOfUserPresent(cloudId, cloudName);
		
		logger.debug("here");
		
		CloudInformationElement cloudInformationElement = fillCloudInformationDetails(cloudId, cloudName, cloud, fileTypeCount, devices, crawlRequestCount, deleteRequestCount, dodRequestCount, downloadRequestCount, uploadRequestCount, deviceCount, userCount);
		sendStatisticToZallavia(cloudInformationElement);
	}
	
	/**
	 * Copies the counts into a new element; the cloud name is taken from the cloud object, and
	 * total file size and remaining file-system space are always set to 0.
	 */
	private CloudInformationElement fillCloudInformationDetails(int cloudId, String cloudName, Cloud cloud,
	        Map<String, Long> fileTypeCount, List<Device> devices,long crawlRequestCount, long deleteRequestCount,long dodRequestCount,long downloadRequestCount,long uploadRequestCount,
	        long deviceCount, long userCount) {
	    CloudInformationElement cloudInformationElement = new CloudInformationElement();
	    
	    DeviceListElement deviceListElement = toDeviceListElement(devices);
	    long fileSizeCount = 0;
	    cloudInformationElement.setCloudName(cloud.getCloudName());
	    cloudInformationElement.setFileSystemSpaceRemaining(0);
	    cloudInformationElement.setTotalFilesSize(fileSizeCount);
	    cloudInformationElement.setActiveDeviceCount(deviceCount);
	    cloudInformationElement.setUserCount(userCount);
	    cloudInformationElement.setLatestCrawlRequestcount(crawlRequestCount);
	    cloudInformationElement.setLatestDeleteOperationCount(deleteRequestCount);
	    cloudInformationElement.setLatestDODRequestCount(dodRequestCount);
	    cloudInformationElement.setLatestDownloadRequestCount(downloadRequestCount);
	    cloudInformationElement.setLatestUploadRequestCount(uploadRequestCount);
	    cloudInformationElement.setDeviceListElement(deviceListElement);
		
	    return cloudInformationElement;
	}

	/**
	 * BeanUtils.copyProperties copies each device's readable properties into the writable
	 * properties of the same name and compatible type; an empty device list gives an element with
	 * an empty list.
	 */
	private DeviceListElement toDeviceListElement(List<Device> devices) {
		List<DeviceElement> devElementList = new ArrayList<>();
		DeviceListElement deviceListElement = new DeviceListElement();
		for(Device device : devices){
			DeviceElement deviceElement = new DeviceElement();
            BeanUtils.copyProperties(device, deviceElement);
            devElementList.add(deviceElement);
		}
		deviceListElement.setDeviceList(devElementList);
		return deviceListElement;
	}
	

	/**
	 * Returns the HTTP response code, or STATUS_FAILED if marshalling, building the URL, opening
	 * the connection, preparing the request or reading the status fails.
	 */
	private int sendStatisticToZallavia(
			CloudInformationElement cloudInformationElement) {

		HttpsURLConnection conn = null;
		int status = STATUS_FAILED;
		
		// The endpoint is the vendorApiUrl property with /statistic appended.
		StringBuilder urlWithParams = new StringBuilder(ParaMailHelperConstant.getProperty("vendorApiUrl")).append("/statistic");

		//prepare xml for cloud information
		String xmlRequest = JaxBSerializerHelper
				.marshallCloudInformationElement(cloudInformationElement);
		if (xmlRequest == null)
			return STATUS_FAILED;

		URL url;
		try {
			url = new URL(urlWithParams.toString());
			// The cast requires the URL to open an HTTPS connection.
			conn = (HttpsURLConnection) url.openConnection();
		} catch (MalformedURLException ex) {
			logger.debug("Exception", ex);
			logger.error("MalformedURLException  " + ex.getMessage());
			return status;
		} catch (IOException ex) {
			logger.debug("Exception", ex);
			logger.error(IO_EXCEPTION + ex.getMessage());
			return status;
		}

		conn.setDoOutput(true);
		conn.setDoInput(true);

		try {

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-type",
					"application/xml");

			// Closing the writer at the end of try-with-resources flushes the XML body; a write
			// failure is only logged, and the status is still read.
			try (OutputStreamWriter wr = new OutputStreamWriter(
					conn.getOutputStream());) {

				wr.write(xmlRequest);

			} catch (IOException e) {
				logger.debug("IOException  " + e);
				logger.error(IO_EXCEPTION + e.getMessage());
			}

		} catch (IOException ex) {
			logger.debug("Exception", ex);
			return status;
		}

		// read response from server
		try {
			// Reading the response code completes the exchange, and this code, not the response
			// body, is the result.
			status=conn.getResponseCode();
		} catch (IOException ex) {
			logger.trace("IO Exception " + ex);
			logger.error("IO Exception " + ex.getMessage());
			return status;
		}
		try {
			// The response stream is opened and closed without being read; a failure here is only
			// logged and does not change the returned status.
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
		    bis.close();
   	    } catch (IOException e) {
   		    logger.debug("Exception", e);
   		}

		return status;
	}
}
