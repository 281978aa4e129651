package com.melrebex.broker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 본 노드를 특정 대상에게 주입합니다<br>
 * 대상 공통 추상 클래스가 본 Object 인스턴스를 set할 수 있게 합니다
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface SelfNodeAssign {

}
