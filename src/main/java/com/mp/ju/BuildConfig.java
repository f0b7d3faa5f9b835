package com.mp.ju;

/** 
 * Automatically generated file. DO NOT MODIFY 
 */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
