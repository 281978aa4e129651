package com.melrebex.broker.service.bpel.jmx;

import com.melrebex.broker.jmx.JMXUtil;
import com.melrebex.broker.util.param.CommonRequest;
import com.melrebex.broker.util.param.CommonResponse;

import java.util.Map;

import javax.management.ObjectName;

/**
 * PID 指定による処理呼び出し用 MBean Interfaceです。
 */
public interface BpelInvokerMBean {
    
    /**
     * BEAN_NAME
     */
    public static final ObjectName BEAN_NAME = JMXUtil.parseObjectName("service.bpel:agent=invoker", true);

    /**
     * 対象の pid にパラメータを送信し、呼び出し結果を返します。
     * 
     * @param login ログイン情報
     * @param pid 実行対象 PID
     * @param parameter パラメータ
     * @return 実行結果
     */
    public CommonResponse invoke(String login, String pid, CommonRequest parameter);

    /**
     * 単独実行を行います。
     * 
     * @param login ログイン情報
     * @param pid 実行対象 PID
     * @param parameter パラメータ
     * @return 呼び出し結果
     */
    public Object invokeSingle(String login, String pid, Object parameter);
    
    /**
     * 組み合わせ処理を実行します。
     * 
     * @param login ログイン情報
     * @param pid 実行対象 PID
     * @param param パラメータ
     * @return 実行結果
     */
    public Map<String, Object> invokeCombine(String login, String pid, Map<String, Object> param);
}

// EOF
