package com.melrebex.broker.util.encode;

/**
 * 인코딩 출력 스트림 표식. close() 는 인코딩만 마감하며 대상 스트림은 닫지 않는다.
 */
public interface EncodeStream {
}
