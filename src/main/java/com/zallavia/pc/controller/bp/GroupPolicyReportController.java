package com.zallavia.pc.controller.bp;

import com.zallavia.paracloud.element.productOverviewElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ReportQueryElement;

import jakarta.servlet.http.HttpServletResponse;

public class GroupPolicyReportController {

	public productOverviewElement getProductOverviewElement(ReportQueryElement reportQueryElement,
			HttpServletResponse response, String cloudName, String userName, Cloud cloud, int cloudId,
			String licenseKeyFileName, boolean odbBackupEnabled, boolean exchangeBackupEnabled, Object filter) {
		return new productOverviewElement();
	}
}
