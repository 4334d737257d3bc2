package com.zallavia.packs.element;

public class OrderResponse {

}
