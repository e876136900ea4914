package com.alrarix.tools.bbt.qconndoor.internal;

public enum HRESULT {
	OK,
	ABORT,
	INVALID_DATA,
	INVALID_RTAS_FRAME_CODE,
	INVALID_REDIRECT,
	FAIL,
	BAD_LOGIN
}
