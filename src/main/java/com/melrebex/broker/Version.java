package com.melrebex.broker;

/**
 * broker framework 버전 정보
 */
public class Version {
}
