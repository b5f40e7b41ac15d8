package ru.ixtenix.oleg.sms.mailerdemo;

public final class BuildConfig {
	public static final boolean DEBUG = false; 
}
