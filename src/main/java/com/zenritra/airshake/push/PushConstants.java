package com.zenritra.airshake.push;

/**
 * Push와 관련된 상수들 모음.
 */
public final class PushConstants {

	/**
	 * Broadcast action shared by the intent service that sends and the receiver that dispatches.
	 */
	public static class Action {

		/**
		 * Push Receive 액션
		 */
		public static final String ACTION_PUSH_NOTIFIER = "com.zenritra.airshake.push.action.NOTIFIER";
		
	}
	
	/**
	 * The flag keys are read as booleans and the id, code and time keys as strings. Title and
	 * message use the bare payload keys because onMessage reads them from the GCM extras and
	 * writes them back under the same names.
	 */
	public static class Extra {

		/* 성공 관련 */
		/**
		 * 성공 여부
		 */
		public static final String EXTRA_REGISTERED = "airshake_push_extra_registered";
		
		/**
		 * 성공 시 대응되는 Extra Message
		 */
		public static final String EXTRA_REGISTERED_ID = "airshake_push_extra_registered_id";
		
		
		
		/* 해제 관련 */
		/**
		 * 해제 여부
		 */
		public static final String EXTRA_UNREGISTERED = "airshake_push_extra_unregistered";
		
		/**
		 * 해제 시 추가 Extra Message
		 */
		public static final String EXTRA_UNREGISTERED_ID = "airshake_push_extra_unregistered_id";
		
		
		
		/* 수신 관련 */
		/**
		 * 메시지 수신 여부
		 */
		public static final String EXTRA_PUSH_RECEIVED = "airshake_push_extra_received";
		
		/**
		 * 메시지 수신 시각
		 */
		public static final String EXTRA_PUSH_ARRIVAL_TIME = "airshake_push_extra_arrival_time";
		
		/**
		 * 메시지 제목
		 */
		public static final String EXTRA_PUSH_TITLE = "title";
		
		/**
		 * 메시지 내용
		 */
		public static final String EXTRA_PUSH_MESSAGE = "message";
		
		
		
		/**
		 * 에러 여부
		 */
		public static final String EXTRA_ERROR = "airshake_push_error";
		
		/**
		 * 에러 시 대응되는 Extra Message
		 */
		public static final String EXTRA_ERROR_CODE = "airshake_push_error_id";
		
	}
	
}
