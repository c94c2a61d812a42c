package com.valretro.download.core;

/**
 * 用来占坑的类
 */
final public class NoOpHolder {
}
