package com.melrebex.broker.service.bpel;

import com.melrebex.broker.util.ClassConstantsMap;

public interface BpelEventConstant
{
	/**
	 * Each family owns one byte of the int: runtime the low byte, repository the next, model the
	 * third, process the top. ANDing a code with its mask leaves it unchanged while it stays in
	 * that byte, e.g. 0xFF & 0x0A = 0x0A.
	 */
	public static final int MASK_EVENT_RUNTIME = 0x000000FF; //0~255

	// 런타임 시작 이벤트
	public static final int EVENT_RUNTIME_REQUEST_START = MASK_EVENT_RUNTIME & 0x00000001; //컨트롤러에서 요청을 받아 실제 런타임까지 도달 시점
	// 런타임 트랜젝션 시작 이벤트
	public static final int EVENT_RUNTIME_TRANSACTION_START = MASK_EVENT_RUNTIME & 0x00000002; //런타임에서 트랜젝션을 시작할 시점
	public static final int EVENT_RUNTIME_TRANSACTION_START_ERROR = MASK_EVENT_RUNTIME & 0x00000003; //트랜젝션 생성에 실패할 경우
	public static final int EVENT_RUNTIME_TRANSACTION_COMMIT = MASK_EVENT_RUNTIME & 0x00000004; //트랜젝션이 정상적으로 COMMIT 된 경우
	public static final int EVENT_RUNTIME_TRANSACTION_ROLLBACK = MASK_EVENT_RUNTIME & 0x00000005; //트랜젝션이 정상적으로 ROLLBACK 된 경우
	public static final int EVENT_RUNTIME_TRANSACTION_COMPLETE_ERROR = MASK_EVENT_RUNTIME & 0x00000006; //트랜젝션이 정상적으로 종료하지 못한 경우
	public static final int EVENT_RUNTIME_TRANSACTION_INFO_LOST = MASK_EVENT_RUNTIME & 0x00000007; //완료해야되는 트랜젝션 중 종료해야할 트랜젝션 정보를 찾을 수 없는 경우

	public static final int EVENT_RUNTIME_TRANSACTION_FORCE_ROLLBACK = MASK_EVENT_RUNTIME & 0x00000008; //강제 종료 시 RUNTIME 중에서 TRANSACTION 들을 Rollback 
	
	// 런타임 MODEL 호출 이벤트
	public static final int EVENT_RUNTIME_INVOKE_START = MASK_EVENT_RUNTIME & 0x00000009; //호출할 모델 정보가 전부 제공된 경우(실제 처리할 모델을 실행하기 전에 발생)
	public static final int EVENT_RUNTIME_PROCESS_LOOKUP_FAIL = MASK_EVENT_RUNTIME & 0x0000000a; //호출할 모델 정보들 중 하나라도 제공되지 못한 경우
	public static final int EVENT_RUNTIME_INVOKE_TERMINATE = MASK_EVENT_RUNTIME & 0x0000000B; //강제 중지
	public static final int EVENT_RUNTIME_INVOKE_ERROR = MASK_EVENT_RUNTIME & 0x0000000c; //모델 처리 중 오류 발생
	public static final int EVENT_RUNTIME_INVOKE_UNKNOWN_SYSTEM = MASK_EVENT_RUNTIME & 0x0000000D; //예외적인 상황에서 모델 처리 중 오류 발생
	/**
	 * Same value (0x0D) as EVENT_RUNTIME_INVOKE_UNKNOWN_SYSTEM, so a type check cannot tell them
	 * apart; both are logged as errors.
	 */
	public static final int EVENT_RUNTIME_INVOKE_UNKNOWN_FAIL = MASK_EVENT_RUNTIME & 0x0000000D; //예외적인 상황에서 모델 처리 중 오류 발생
	public static final int EVENT_RUNTIME_INVOKE_SUCCESS = MASK_EVENT_RUNTIME & 0x0000000E; //호출할 모델 실행 성공 완료

	// 런타임 결과 통신요청 이벤트
	public static final int EVENT_RUNTIME_PROCESS_RESULT_COMMUNICATION_START = MASK_EVENT_RUNTIME & 0x0000000F; //호출할 모델 처리가 완료되어 대상 시스템으로 결과 송신할 시점
	public static final int EVENT_RUNTIME_PROCESS_RESULT_COMMUNICATION_END = MASK_EVENT_RUNTIME & 0x00000010; //호출할 모델 처리가 완료되어 대상 시스템으로 결과가 정상 수신된 후
	public static final int EVENT_RUNTIME_COMMUNICATION_CHANNEL_ERROR = MASK_EVENT_RUNTIME & 0x00000011; //통신 채널 오류 발생
	public static final int EVENT_RUNTIME_PROCESS_RESULT_COMMUNICATION_FAIL = MASK_EVENT_RUNTIME & 0x00000012; //호출할 모델 처리가 완료되어 대상 시스템으로 결과가 정상 수신되지 않은 경우

	public static final int MASK_EVENT_REPOSITORY = 0x0000FF00; //256~65535
	
	public static final int EVENT_REPOSITORY_SERVICE_START = MASK_EVENT_REPOSITORY & 0x00000100; //레포지토리 서비스 최기화 후
	/**
	 * Written without the mask, but 0x101 (257) still lies in the repository range.
	 */
	public static final int EVENT_REPOSITORY_SERVICE_STOP = 0x00000101; //레포지토리 서비스 종료된 후
	public static final int EVENT_REPOSITORY_SERVICE_DESTROY = 0x00000102; //레포지토리 서비스가 소멸된 후

	public static final int MASK_EVENT_MODEL = 0x00FF0000; //65536~16777215
	// 레파지토리 모델 로드 이벤트
	public static final int EVENT_REPOSITORY_MODEL_LOAD = MASK_EVENT_MODEL & 0x00010000; //모델을 로드 완료한 시점
	/**
	 * Written without the mask, but 0x10001 (65537) still lies in the model range.
	 */
	public static final int EVENT_REPOSITORY_MODEL_UNLOAD = 0x00010001; //모델을 언로드 완료한 시점
	public static final int EVENT_REPOSITORY_MODEL_RELOAD = 0x00010002; //모델을 최신버전으로 언로드 후 로드한 시점

	/**
	 * As a Java int this literal is negative (-16777216). The range in its comment holds only when
	 * the value is read as unsigned.
	 */
	public static final int MASK_EVENT_PROCESS = 0xFF000000; //16777216~4294967295

	public static final int EVENT_PROCESS_MODEL_INVOKE = MASK_EVENT_PROCESS & 0x01000000;
	/**
	 * Every process code keeps 0x01 in the top byte.
	 */
	public static final int EVENT_PROCESS_MODEL_PREPARE = 0x01000001;
	public static final int EVENT_PROCESS_MODEL_PATCH_START = 0x01000002;

	public static final int EVENT_PROCESS_MODEL_PATCH_RECORD_PROCEED = 0x01000003;
	public static final int EVENT_PROCESS_MODEL_PATCH_RECORD_ERROR = 0x01000004;
	public static final int EVENT_PROCESS_MODEL_PATCH_RECORD_FAIL = 0x01000005;

	public static final int EVENT_PROCESS_MODEL_PATCH_FINISH = 0x01000006;
	public static final int EVENT_PROCESS_MODEL_FINAL_FAIL = 0x01000007;

	/**
	 * New codes need the "EVENT_" prefix; the MASK_ constants do not carry it.
	 */
	public static final ClassConstantsMap	CONSTANT_MAP	= new ClassConstantsMap( BpelEventConstant.class, "EVENT_" );

}
