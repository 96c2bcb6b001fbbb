package com.zenritra.airshake;

/**
 * 相关的所有常量
 */
public final class AirshakeConstants {

	/**
	 * 各种版本
	 */
	public static class Version {

		/**
		 * Airshake Library Version
		 */
		public static final String VERSION_LIBRARY = "1.0.0";
		
	}
	
	/**
	 * 所有Preference中的存储数据
	 */
	public static class Preference {

		/**
		 * File Name
		 */
		public static final String FILE_NAME = "airshake_preference";
		
		/**
		 * SenderId
		 */
		public static final String SENDER_ID = "sender_id";
		
		/**
		 * Registration Id
		 */
		public static final String REGISTRATION_ID = "registration_id";
		
	}
	
}
