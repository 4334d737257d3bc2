package com.zallavia.pcbd.domain;

public class PciAuthorizationTokens {

}
