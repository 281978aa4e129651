package com.melrebex.broker.util;

import java.util.EventListener;

/**
 * 블록 버퍼 브라우저 인터페이스
 */
public interface StreamBlockBufferBrowser<T extends Object> extends EventListener {

    /**
     * 블록 버퍼 브라우저 콜백 메소드
     * @param message 아이템
     * @param r 읽기 포인터 오프셋 값
     */
    void browse(T message, long r);
}
