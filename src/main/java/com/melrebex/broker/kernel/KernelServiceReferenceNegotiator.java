package com.melrebex.broker.kernel;

/**
 * 参照 kernel サービス i/f
 */
public interface KernelServiceReferenceNegotiator {

    /**
     * kernel サービス参照情報更新
     * 
     * @param ref
     *            kernel サービス参照
     */
    public void updateKernelServiceReference(KernelServiceReference ref);

    /**
     * サービス起動
     * 
     * @param ref
     *            kernel サービス参照
     */
    public void startKernelService(KernelServiceReference ref);

    /**
     * kernel サービスメソッド呼び出し
     * 
     * @param ref
     *            kernel サービス参照
     * @param method
     *            メソッド名
     * @param args
     *            引数
     * @return 戻り値
     */
    public Object invokeKernelServiceMethod(KernelServiceReference ref, String method, Object[] args);
}
