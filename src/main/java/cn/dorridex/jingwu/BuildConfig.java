package cn.dorridex.jingwu;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
