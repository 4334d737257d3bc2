/*
 * Checks a vendor upgrade service for newer releases and downloads them. executeInternal loads the
 * stored releases, sets the Paracloud release apart and turns every other release into an upgrade
 * request element. It then posts the Paracloud version to the vendor API's paracloud endpoint and,
 * on a usable reply, downloads the file the reply links to and runs it. Next the other products
 * are posted together to the blusync endpoint. Each returned element whose family and minor group
 * match a stored release is downloaded into the client download path, and that stored release is
 * updated only when its file was written. A missing release list, no Paracloud release, or a null
 * or 500 first reply ends the run before the client step.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.UpgradeService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;
import com.zallavia.paracloud.element.ClientUpgradeRequestElement;
import com.zallavia.paracloud.element.UpgradeRequestElement;
import com.zallavia.paracloud.util.JaxBSerializerHelper;
import com.zallavia.pcbd.domain.Release;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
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
public class CloudUpdateTimer extends QuartzJobBean {
	
	private Logger logger = LogManager.getLogger(CloudUpdateTimer.class);
	
	/**
	 * Loads and updates the stored Release records; it is set through its setter.
	 */
	private UpgradeService upgradeService;
	private static final String IO_EXCEPTION  = "IOException ";
	
	/**
	 * Supplies the per-cloud client download path used when saving client files.
	 */
	@Autowired
	CloudConfigRegistry registry;
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	
	public void setUpgradeService(UpgradeService upgradeService) {
		this.upgradeService = upgradeService;
	}
	
	/**
	 * Quartz job for CloudUpdateTimer
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {		
		// NOT TAKING INTO COUNT THE CLOUDID
	    int cloudId = 1;
	    
		// A null list stops the run. An empty list passes this check but then yields no Paracloud
		// release and stops below.
		List<Release> oldReleaseList = upgradeService.loadAllRelease();
		
		if(oldReleaseList == null) {
			logger.debug("old release list is null ");
			return;
		}
		
		// The next call fills this list as a side effect, with one element per non-Paracloud
		// release, and the client request reuses it later.
		List<UpgradeRequestElement> upgradeRequestElementList = new ArrayList<>();
		
		Release oldParaCloudRelease=formUpgradeElementListForReleaseElement(oldReleaseList,upgradeRequestElementList);
		
		if(oldParaCloudRelease==null) {
			logger.debug("paracloud Old Release Version Not found ");
			return ;
		}
		
		ResponseStatusCodeAndXml responseStatusCodeAndXml = null;
		
		try {
			// An IOException is only logged, which leaves the reply null so that the check below
			// ends the run.
			responseStatusCodeAndXml=getLatestParacloudVersionToDownload(oldParaCloudRelease);
		} catch (IOException e1) {
			logger.debug("IOException "+e1);
			logger.error("IOException "+e1.getMessage());
		}
		
		// Only a null reply or status 500 stops the run here. Any other non-200 status goes on,
		// but parseResponseAndReturnXML leaves its XML unset; a 404, for example, makes the
		// install step return at once while the client step still runs.
		if(responseStatusCodeAndXml == null || responseStatusCodeAndXml.getStatusCode()==500) {
			logger.debug("response null");
			logger.debug(""+responseStatusCodeAndXml);
			if(responseStatusCodeAndXml != null) {
				logger.debug(" "+responseStatusCodeAndXml.getStatusCode());
			}
			return;	
		}
		
		logger.debug("The upgrade status code is:" + responseStatusCodeAndXml.getStatusCode());
		downloadAndInstallParacloudUpdate(responseStatusCodeAndXml);
		
		try {
			// The client step runs whether or not the Paracloud download succeeded.
			updateBlusyncClientsComplete(cloudId, oldReleaseList, upgradeRequestElementList);
		} catch (IOException e) {
			logger.debug(IO_EXCEPTION+e);
			logger.error(IO_EXCEPTION+e.getMessage());
		}
	
	}

	/**
	 * Unmarshals the reply into an UpgradeRequestElement, downloads its link to the combined path,
	 * and runs that file only if the download reported success. A failure to start it is logged
	 * and not rethrown.
	 */
	private void downloadAndInstallParacloudUpdate(ResponseStatusCodeAndXml responseStatusCodeAndXml) {
		
		if(responseStatusCodeAndXml.getXmlResponse() == null) { 
			return;
		}
		
		// TODO: NEED TO CLEAN THIS UP
		
		 UpgradeRequestElement upgradeRequestElement = (UpgradeRequestElement)
		 JaxBSerializerHelper.unmarshallUpgradeRequestElement(responseStatusCodeAndXml.getXmlResponse());
		 String paracloudDownloadPath = "NEED TO CLEAN";
		 String downloadScriptName = "NEED TO CLEAN";
		 
		 if(downloadFileToPath(paracloudDownloadPath+downloadScriptName, upgradeRequestElement.getDownloadLink())) { 
			 // run the downloaded script
			 try {
				 
			  Runtime.getRuntime().exec(paracloudDownloadPath+downloadScriptName);
			  } catch (IOException e) {
			  logger.debug("IOException ",e); }
		}
	}

	/**
	 * Blusync
	 * @param cloudId
	 * @param oldReleaseList
	 * @param upgradeRequestElementList
	 * @throws IOException
	 */
	private void updateBlusyncClientsComplete(int cloudId, List<Release> oldReleaseList,
			List<UpgradeRequestElement> upgradeRequestElementList) throws IOException {

		// With no non-Paracloud releases there is nothing to ask about, so no request is sent.
		if(upgradeRequestElementList.isEmpty()) {
			return;
		}
		
		ClientUpgradeRequestElement clientUpgradeRequestElement = new ClientUpgradeRequestElement();
		clientUpgradeRequestElement.setUpgradeRequestElementList(upgradeRequestElementList);
		
		ResponseStatusCodeAndXml responseStatusCodeAndXml=getLatestVersionOfClientsToDownload(clientUpgradeRequestElement);
		
		// Uses the same stop rule as the Paracloud reply, null or 500 only. Other statuses reach
		// the download step with no XML and do nothing there.
		if(responseStatusCodeAndXml==null || responseStatusCodeAndXml.getStatusCode()==500 ) {
			logger.debug("response for clients is null");
			return;
		}
		
		logger.debug("responseStatusCodeAndXml.getStatusCode()"+responseStatusCodeAndXml.getStatusCode());
		downloadBlusyncClientOneByOne(cloudId, oldReleaseList, responseStatusCodeAndXml);
	}


	/**
	 * Builds a fresh Release for the first stored release with the same product family and minor
	 * group. It keeps that release's id and status, takes the version and download link from the
	 * server element, and stamps the current time; it returns null when nothing matches. The
	 * stored release's family and group must be non-null, since equals is called on them.
	 */
	private Release getReleaseDetailsFromOldReleaseList(List<Release> oldReleaseList, UpgradeRequestElement element) {
		Release newRelease = new Release();
		for(Release release : oldReleaseList) {
			if(release.getProductFamily().equals(element.getProductFamily()) && release.getProductMinorGroup().equals(element.getProductMinorGroup())) {
				newRelease.setReleaseId(release.getReleaseId());
				newRelease.setLastModifiedTimestamp(System.currentTimeMillis());
				newRelease.setProductFamily(release.getProductFamily());
				newRelease.setProductMinorGroup(release.getProductMinorGroup());
				newRelease.setProductVersion(element.getCurrentVersion());
				newRelease.setDownloadLink(element.getDownloadLink());
				newRelease.setStatus(release.getStatus());
				return newRelease;
			}
		}
		return null;
	}

	
	/**
	 * Walks all releases. Each one whose family is exactly "Paracloud" replaces the previous
	 * candidate, so the last such release is returned. Every other release is added to the
	 * caller's list with its current version, family and minor group. Returns null if no release
	 * has that family.
	 */
	private Release formUpgradeElementListForReleaseElement(List<Release> oldReleaseList, List<UpgradeRequestElement> upgradeRequestElementList) {
		Release oldParaCloudRelease=null;
		for(Release release : oldReleaseList) {
			if(release.getProductFamily().equals("Paracloud")) {
				oldParaCloudRelease=release;
			} else {
				UpgradeRequestElement upgradeRequestElement = new UpgradeRequestElement();
				
				upgradeRequestElement.setCurrentVersion(release.getProductVersion());
				upgradeRequestElement.setProductFamily(release.getProductFamily());
				upgradeRequestElement.setProductMinorGroup(release.getProductMinorGroup());
				upgradeRequestElementList.add(upgradeRequestElement);
			}			
		}
		return oldParaCloudRelease;
	}

	/**
	 * Posts the XML from createUpgradeRequestBody to the configured vendorApiUrl plus
	 * /upgrade/paracloud and hands the connection to parseResponseAndReturnXML. A bad URL or
	 * protocol returns null, while other IO failures are logged and the response is still read.
	 * The connection is cast to HttpsURLConnection, so the configured URL must be https.
	 */
	private ResponseStatusCodeAndXml getLatestParacloudVersionToDownload (Release release) throws IOException {
		
		StringBuilder upgradeResponseXml = new StringBuilder();
		StringBuilder urlWithParams = new StringBuilder(ParaMailHelperConstant.getProperty("vendorApiUrl"))
				.append("/upgrade/paracloud");

		String upgradeRequestXml = createUpgradeRequestBody(release);
		if(upgradeRequestXml == null) {
			logger.debug("request xml null");
			return null;
		}
		logger.debug(upgradeRequestXml);

		HttpsURLConnection conn=null;
		
		try {
			URL url = new URL(urlWithParams.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/xml");

			// A failure while writing the body is logged here, and the response is still read
			// afterwards.
			try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(conn.getOutputStream())) {
				outputStreamWriter.write(upgradeRequestXml);
				outputStreamWriter.flush();
				outputStreamWriter.close();
			} catch (IOException e) {
				logger.debug("IOException ",e);
				logger.error("IOException "+e.getMessage());
			}
		} catch (MalformedURLException  ex) {
			logger.debug("Exception",ex);
			logger.error("MalformedURLException  "+ex.getMessage());
			return null;
		} catch (ProtocolException ex) {
			logger.debug("Exception",ex);
			logger.error("ProtocolException  "+ex.getMessage());
			return null;
		} catch (IOException ex) {
			logger.debug("Exception",ex);
			logger.error("IOException "+ex.getMessage());
		}

		return parseResponseAndReturnXML(upgradeResponseXml, new ResponseStatusCodeAndXml(), conn);	
	}

	/**
	 * Follows the same request flow as the Paracloud check but posts the marshalled list of client
	 * elements to /upgrade/blusync. A null marshalling result returns null without connecting.
	 */
	private ResponseStatusCodeAndXml getLatestVersionOfClientsToDownload(ClientUpgradeRequestElement clientUpgradeRequestElement) throws IOException {
		StringBuilder upgradeResponseXml = new StringBuilder();
		StringBuilder urlWithParams = new StringBuilder(ParaMailHelperConstant.getProperty("vendorApiUrl"))
				.append("/upgrade/blusync");

		String upgradeRequestXml = JaxBSerializerHelper.marshallClientUpgradeRequestElement(clientUpgradeRequestElement);

		if(upgradeRequestXml == null) {
			return null;
		}

		HttpsURLConnection conn=null;
		try {
			URL url = new URL(urlWithParams.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/xml");

			try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(conn.getOutputStream())) {
				outputStreamWriter.write(upgradeRequestXml);
				outputStreamWriter.flush();
				outputStreamWriter.close();
			} catch (IOException e) {
				logger.debug(IO_EXCEPTION + e);
				logger.error(IO_EXCEPTION + e.getMessage());
			}
		} catch ( MalformedURLException | ProtocolException ex) {
			logger.debug("Exception",ex);
			return null;
		} catch (IOException ex) {
			logger.debug("Exception",ex);
		}

		return parseResponseAndReturnXML(upgradeResponseXml, new ResponseStatusCodeAndXml(), conn);
	}

	/**
	 * Opens the URL, creates the parent directories, replaces any existing file with a new empty
	 * one and copies the response body into it. Returns true only once the copy finishes. A failed
	 * open returns false before the file is touched, while a later failure can leave an empty or
	 * partial file.
	 */
	private boolean downloadFileToPath(String  downloadPath,String downloadUrl) { 
		
		HttpsURLConnection conn = null; boolean success = false;
		try {
			URL url = new URL(downloadUrl); 
			conn = (HttpsURLConnection) url.openConnection(); 
			conn.setDoInput(true);
		}catch (MalformedURLException e1) { 
			logger.debug("MalformedURLException",e1);
			return false; 
		}catch (IOException e1) {
			  logger.debug("IOException ",e1);
			  return false;
		}
	
		try { 
			File file = new File(downloadPath); 
			new File(file.getParent()).mkdirs();
			// If deleting the old file or creating the new one fails, the IOException is caught
			// below and false is returned.
			if (file.exists()) { if (!file.delete()) throw new IOException("couldnt delete file"); } 
			if(!file.createNewFile()) { throw new IOException("couldnt create file");}
			
			try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
			 IOUtils.copy(conn.getInputStream(), fileOutputStream); 
			 success = true;
			} catch (IOException e) { logger.debug(IO_EXCEPTION,e);
			logger.error(IO_EXCEPTION+e.getMessage()); } }  
		catch (IOException e) { 
			logger.debug(IO_EXCEPTION,e);
			} 
		
		return success; 
	}

	/**
	 * Records the response status code. For anything but 200 it returns with the XML left unset,
	 * which the later steps treat as nothing to do. For 200 it joins the body's lines with their
	 * line breaks removed and stores the result; if reading fails partway, whatever was read is
	 * stored.
	 */
	private ResponseStatusCodeAndXml parseResponseAndReturnXML(StringBuilder upgradeResponseXml, ResponseStatusCodeAndXml responseStatusCodeAndXml, HttpURLConnection conn) {
		try { 
		int responseCode = conn.getResponseCode(); 
		responseStatusCodeAndXml.setStatusCode(responseCode);
		if (responseCode != 200 ) {
			return responseStatusCodeAndXml;
		}
			try (BufferedReader buff = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				String inline=null;
				while ((inline = buff.readLine()) != null) {
					upgradeResponseXml.append(inline); 
				}
			}  catch (IOException e) { logger.debug(IO_EXCEPTION + e);
			logger.error(IO_EXCEPTION + e.getMessage()); }
		} catch (IOException e) { logger.debug("Exception",e); }
		responseStatusCodeAndXml.setXmlResponse(upgradeResponseXml.toString());
		return responseStatusCodeAndXml; 
	}

	/**
	 * Unmarshals the client reply and pairs each element with the stored release of the same
	 * family and minor group, skipping unmatched elements. The file goes to the cloud's client
	 * download path with the minor group appended as its name. updateReleaseDetail is called only
	 * after a successful download, so a failed download leaves the stored version unchanged.
	 */
	private void downloadBlusyncClientOneByOne(int cloudId,List<Release> oldReleaseList,ResponseStatusCodeAndXml responseStatusCodeAndXml) {
		if (responseStatusCodeAndXml.getXmlResponse() != null) {
			ClientUpgradeRequestElement serverResponseForClientUpgradeRequestElement = (ClientUpgradeRequestElement) JaxBSerializerHelper
			.unMarshallClientUpgradeRequestElement(responseStatusCodeAndXml.getXmlResponse());
			if(serverResponseForClientUpgradeRequestElement == null)
				return;
			
			for( UpgradeRequestElement element:serverResponseForClientUpgradeRequestElement.getUpgradeRequestElementList()) {
				Release newRelease = getReleaseDetailsFromOldReleaseList(oldReleaseList,element);
				
				if(newRelease == null) {
					logger.debug("null");
					continue;
				}
				
				// The cloud id is the one executeInternal passes down, so every client file uses
				// that cloud's download path.
				if (downloadFileToPath(registry.get(cloudId).getPropertyFileValueClientDownloadPath()
						+ element.getProductMinorGroup(), element.getDownloadLink())) {
					upgradeService.updateReleaseDetail(newRelease);
				}
			}
		}
		
	}

	/**
	 * Describes the installed Paracloud release to the vendor as its current version, with family
	 * "Paracloud" and minor group "None". A null release gives null, which makes the caller return
	 * null without sending anything.
	 */
	private String createUpgradeRequestBody(Release release) throws IOException {
		if(release == null) {
			return null;
		}
		
		UpgradeRequestElement upgradeRequestElement = new UpgradeRequestElement();
		
		upgradeRequestElement.setCurrentVersion(release.getProductVersion());
		upgradeRequestElement.setProductFamily("Paracloud");
		upgradeRequestElement.setProductMinorGroup("None");
		
		return JaxBSerializerHelper.marshallUpgradeRequestElement(upgradeRequestElement);
	}
}
