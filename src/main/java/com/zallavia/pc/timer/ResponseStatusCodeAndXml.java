package com.zallavia.pc.timer;

/**
 * The HTTP status of an upgrade request and the XML body of its answer (null when none was read).
 */
public class ResponseStatusCodeAndXml {

	private int statusCode;
	private String xmlResponse = null;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getXmlResponse() {
		return xmlResponse;
	}

	public void setXmlResponse(String xmlResponse) {
		this.xmlResponse = xmlResponse;
	}

	@Override
	public String toString() {
		return "ResponseStatusCodeAndXml [statusCode=" + statusCode + ", xmlResponse=" + xmlResponse + "]";
	}
}
