/*
 * Quartz job that checks each cloud's license key file for tampering. For every cloud it validates
 * the license by cloud name and ends the run if "licenseKeyTamperTimer" is disabled for that
 * cloud. Otherwise it passes the key file name to SettingsService.updateLicense with operation
 * "tamper". A cloud with an empty name or key file name instead gets a tamper record, a cloud
 * update, an audit entry and a restart request, and the loop stops there.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.settings.service.SettingsService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.pcbd.domain.Cloud;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class LicenseKeyTamperTimer extends QuartzJobBean {
  
	  
	private static Logger logger = LogManager.getLogger(LicenseKeyTamperTimer.class);

	private LicenseService licenseService;

	
	private SettingsService settingsService;
	
	private AuditHistoryService auditHistoryService;
	
	@Autowired
	CloudConfigRegistry registry;
		 
	 
	 public void setRegistry(CloudConfigRegistry registry) {
			this.registry = registry;
		}
     
     public void setAuditHistoryService(AuditHistoryService auditHistoryService) {
       this.auditHistoryService = auditHistoryService;
    } 
	 
	 public void setSettingsService(SettingsService settingsService) {
       this.settingsService = settingsService;
    }
     	 
	 public void setLicenseService(LicenseService licenseService) {
		 this.licenseService = licenseService;
	 }
	    
	     
	 protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		
		    logger.debug("%%%%%%%%%%%%% licenseKey Tamper RsTimer started....%%%%%%%%%%%%%");	
			// A scheduled run has no HTTP response, so null is passed through to updateLicense.
			HttpServletResponse response = null;			
			
			String fileName = null;
			String operation = "tamper";	
			
			
			
			try {
							
			        List<Cloud> clouds = licenseService.getClouds();
			        for(Cloud cloud : clouds){
			        
			        String cloudName =cloud.getCloudName();
			    	// The cloud id used for the enabled check and the audit entry comes from the
			    	// validated license, not from the Cloud object.
			    	CloudLicenseTo cl = licenseService.validateLicenseNew(cloudName);
			        int cloudId = cl.getCloud().getCloudId();
			        
			        if(registry.get(cloudId).isJobEnabled("licenseKeyTamperTimer") ) {	
		        		;
			        }else {
			        	logger.debug("licenseKeyTamperTimer  ....... disabled");
		        		// This return ends the whole run, so clouds after a disabled one are not
		        		// checked.
		        		return;
		        	}
			        
			        logger.debug("cloudId.."+cloudId);
			         				    
			    	fileName = cloud.getLicenseKeyFileName();
			    	// StringUtils.isEmpty treats null and "" alike; the name check happens after
			    	// validateLicenseNew has already used cloudName.
			    	if(StringUtils.isEmpty(cloudName) || StringUtils.isEmpty(fileName)) {
			    		logger.debug("cloudName/fileName is empty ......");
			    		settingsService.addTamperDetection("", "License key not found on the server",true);
			    		logger.debug("after add TamperDetection......");
				        settingsService.updateCloud(cloudName);
				        
				        auditHistoryService.saveStatisticToDatabase(cloudId, cloudName , "Tampering detected"+"-"+"License key not found on the server", "", "", "Portal", System.currentTimeMillis(), PCActionTypes.LICENSE_KEY.getActionTypeValue());
				       			        
				        // restart services
				        settingsService.saveBrandingPropertyToRestartServices(cloudId);
			    		// The break stops the loop, so no later cloud is checked in this run.
			    		break;
			    	}
			        
			    	logger.debug("fileName to check tamper .." + fileName);
			       
			    	settingsService.updateLicense(fileName,operation,response,cloudName,"",auditHistoryService,cloud,cloudId);
			        }
			} catch (Exception e) {
			      // Any exception stops the loop at the failing cloud. It is printed and logged,
			      // not rethrown to Quartz.
			      e.printStackTrace();
				  logger.error("..."+"error " + e.getMessage());
			}
	 
	}


}
