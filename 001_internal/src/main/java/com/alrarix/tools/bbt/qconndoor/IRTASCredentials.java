package com.alrarix.tools.bbt.qconndoor;

public interface IRTASCredentials {

	String getUsername();

	String getPassword();
}
