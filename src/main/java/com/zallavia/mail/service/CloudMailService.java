/*
 * Declares sending a cloud's mail as described by an EmailProps.
 */
package com.zallavia.mail.service;

import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.pcbd.domain.Cloud;

public interface CloudMailService {

	void sendMail(Cloud cloud, EmailProps emailProps);
}
