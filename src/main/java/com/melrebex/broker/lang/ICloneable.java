package com.melrebex.broker.lang;

/**
 * 自己クローン Cloneable
 *
 * @param <T>
 */
public interface ICloneable<T> {
    /**
     * 此のオブジェクトの clone を返却
     *
     * @return clone
     */
    public T getClone();
}
