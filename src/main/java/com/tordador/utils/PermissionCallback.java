package com.tordador.utils;

public interface PermissionCallback {
	void OnPermissionCallback(boolean hasPer);
}
