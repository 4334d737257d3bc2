package com.zallavia.mail.service;

import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.pcbd.domain.Cloud;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class CloudMailServiceImpl implements CloudMailService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void sendMail(Cloud cloud, EmailProps emailProps) {
		throw new UnsupportedOperationException("CloudMailService.sendMail");
	}
}
