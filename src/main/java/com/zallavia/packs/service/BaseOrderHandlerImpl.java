package com.zallavia.packs.service;

import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class BaseOrderHandlerImpl implements BaseOrderHandler {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void execute(OrderRequest orderRequest, OrderResponse orderResponse) {
		throw new UnsupportedOperationException("BaseOrderHandler.execute");
	}
}
