package com.melrebex.broker.service.bpel.jmx;

import com.melrebex.broker.util.param.CommonRequest;
import com.melrebex.broker.util.param.CommonResponse;

/**
 * プロセスの単独実行用の構造体です。
 */
public final class BpelInvokeStruct {
    
    /** 実行対象の pid */
    final String pid;
    
    /** パラメータ */
    final CommonRequest parameter;
    
    /** 実行結果 */
    CommonResponse result;
    
    /**
     * コンストラクタ
     * 
     * @param pid 実行対象の pid
     */
    public BpelInvokeStruct(String pid) {
        this.pid = pid;    
        
        // parameter is final and starts empty. Callers fill it through getParameter instead of
        // replacing it.
        parameter = new CommonRequest();
    }

    /**
     * 実行対象の pid を取得します。
     * 
     * @return 実行対象の pid
     */
    public String getPid() {
        return pid;
    }

    /**
     * @return the parameter
     */
    public CommonRequest getParameter() {
        return parameter;
    }

    /**
     * @return the result
     */
    public CommonResponse getResult() {
        // This is null until setResult is called.
        return result;
    }

    /**
     * @param result the result to set
     */
    public void setResult(CommonResponse result) {
        this.result = result;
    }
}

// EOF
