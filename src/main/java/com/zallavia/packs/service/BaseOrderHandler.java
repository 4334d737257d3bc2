/*
 * One step of order processing, which reads the request and writes or reads the OrderResponse
 * shared by the steps, so a later step sees what an earlier one recorded.
 */
package com.zallavia.packs.service;

import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;

public interface BaseOrderHandler {

	void execute(OrderRequest orderRequest, OrderResponse orderResponse);
}
