/*
 * Static helpers for searching, sorting and reversing arrays and for matching byte patterns. The
 * Object and String searches scan from the last element toward the first and return the last
 * match, while the ranged primitive searches scan forward and cap the upper bound at the array
 * length. Not-found is reported as -1 or null, and the two sorts reorder the given array in place.
 */
package com.melrebex.broker.util;

import java.util.Comparator;

/****************************************************************************
 * 数组常用工具类
 *
 ****************************************************************************/
public final class ArrayUtilities{
  
    
    /**
     * 在给定的 object 数组中查找目标 object， 返回其在数组中的索引
     */
    public final static int findArrayIndex(Object[] source, Object target){
        // Searches the whole array, from index 0 up to source.length.
        return findArrayIndex(source, target, 0, source.length);
    }
    
    /**
     * 在给定的 source 数组中查找目标 target object， 返回其在数组中开始于 start（inclusive） 结束于
     * length（exclusive） 之间的索引值
     */
    public final static int findArrayIndex(Object[] source, Object target, int start, int length){
        // Scans from length-1 down to start, so start is inclusive, length is the exclusive upper
        // index, and the last match wins. Null slots are skipped, so a null target is never found.
        // Example: for a, b, a with target a, the result is 2.
        for(int idx = length - 1; idx >= start; idx--){
            if(source[idx] == null) continue;
            if(source[idx].equals(target))
                return idx;
        }
        return -1;
    }
    
    /**
     * 在给定的 <class: T> 数组中查找目标 object， 返回其在数组中的对象
     */
    public final static <T> T lookupArray(T[] source, Object target){
        // A null array gives null. The element returned is the stored instance equal to target,
        // and when several match, the one nearest the end.
        if(source == null) return null;
        
        for(int idx = source.length - 1; idx >= 0; idx--){
            if(source[idx].equals(target))
                return source[idx];
        }
        return null;
    }

    /**
     * 查找 source 范围中的索引，可以选择是否忽略字符大小写
     */
    public final static int findArrayIndex(String[] source, String target, boolean flagCase)
    {
        // flagCase true compares with equals, false with equalsIgnoreCase; the last matching index
        // is returned.
        for (int idx = source.length - 1; idx >= 0; idx--)
        {
            if (flagCase)
            {
                if (source[idx].equals(target))
                {
                    return idx;
                }
            }
            else
            {
                if (source[idx].equalsIgnoreCase(target))
                {
                    return idx;
                }
            }
        }

        return -1;
    }

    // 查找 scope 所使用的索引值，从数组末尾开始查找包含 target 的元素
    public final static int findArrayScope(String[] source, String target){
        // Matches on substring containment rather than equality, returning the last element that
        // contains target.
        for (int idx = source.length - 1; idx >= 0; idx--) {
            if (source[idx].indexOf(target) >= 0) {
                return idx;
            }
        }

        return -1;
    }

    // 在给定的 int 数组中查找目标 int， 返回其在数组中的索引
    public final static int findArrayIndex(int[] source, int target){
        return findArrayIndex(source, target, 0, source.length);
    }

    // 在给定的 int 数组中查找目标 int， 返回其在数组中开始于 from（inclusive） 结束于 to（exclusive） 之间的索引值
    public final static int findArrayIndex(int[] source, int target, int from, int to){
        // Only the upper bound is clamped; from is used as given. Example: with 5 elements and to
        // = 10, the scan stops after index 4, and the first match is returned.
        int toFix = Math.min(to, source.length);

        for (int idx = from; idx < toFix; idx++){
            if (source[idx] == target)
                return idx;
        }

        return -1;
    }

    // with byte
    public final static int findArrayIndex(byte[] source, byte target){
        return findArrayIndex(source, target, 0, source.length);
    }

    // with byte
    public final static int findArrayIndex(byte[] source, byte target, int from, int to){
        int toFix = Math.min(to, source.length);

        for (int idx = from; idx < toFix; idx++){
            if (source[idx] == target)
                return idx;
        }

        return -1;
    }

    // with char
    public final static int findArrayIndex(char[] source, char target){
        return findArrayIndex(source, target, 0, source.length);
    }

    // with char
    public final static int findArrayIndex(char[] source, char target, int from, int to){
        int toFix = Math.min(to, source.length);

        for (int idx = from; idx < toFix; idx++){
            if (source[idx] == target)
                return idx;
        }

        return -1;
    }

    // 查找新传入的数组的开始位置 soffset
    public final static int indexOf(byte[] source, int position, byte[] pattern, int _length){
        // Counts candidate start positions: the window is min(source.length - position, _length),
        // and a match must fit inside it. Example: source length 10, position 2, _length 5 and a
        // 3-byte pattern give min(8, 5) - 3 + 1 = 3 starts, at 2, 3 and 4. The index returned is
        // absolute in source, and a pattern longer than the window skips the loop and gives -1.
        int length = Math.min((source.length - position), _length) - pattern.length + 1;
        for (int i = 0; i < length; i++){

            int targetPosition = position + i;

            if (compareByteArray(source, targetPosition, pattern, 0, pattern.length))
                return targetPosition;
        }

        return -1;
    }

    // 比较两个 byte 数组指定区间的内容是否相同
    public final static boolean compareByteArray(byte[] source, int soffset, byte[] target, int toffset, int length){
        // Any out-of-range read is rethrown as a RuntimeException carrying the original cause.
        try{
            for (int i = 0; i < length; i++){
                if (source[soffset + i] != target[toffset + i]) return false;
            }
            return true;
        } catch (Throwable thw){
            throw new RuntimeException("compare.byte.array.error", thw);
        }
    }

    /***************************************************************************
     * offers array list operation util
     **************************************************************************/
    // 给定索引及其 T[] 数组，返回对应位置的 object
    public final static <T> T peekup(T[] source, int index){
        // Negative and too-large indexes throw with different messages instead of returning null.
        if (index < 0)
            throw new RuntimeException("peekup.index.negative:" + String.valueOf(index));
        if (index < source.length)
            return source[index];
        
        throw new RuntimeException("peekup.index.out.of.range:" + String.valueOf(source.length) + "/" + String.valueOf(index));
    }

    // with template Comparable
    public final static <T extends Comparable> void sort(T[] source){
        // Bubble sort in place: each pass moves the largest unsorted element to position i, and a
        // pass with no swap ends early. Only strictly greater pairs swap, so equal elements keep
        // their order. Example: 3, 1, 2 becomes 1, 2, 3 in the first pass, and the second pass
        // finds nothing to swap and breaks.
        if (source.length == 1) return;
        
        T arg1, arg2;

        for (int i = source.length - 1; i > 0; i--){
            boolean perfect = true;

            for (int j = 0; j < i; j++){
                arg1 = source[j];
                arg2 = source[j + 1];

                if (arg1.compareTo(arg2) > 0){
                    perfect = false;

                    source[j] = arg2;
                    source[j + 1] = arg1;
                }

            }

            // 数组已经完全排列成功，不需要再循环了
            if (perfect) break;
        }

    }

    // with template, with Comparator
    public final static <T> void sort(T[] source, Comparator<T> comparator){
        // The same pass structure as the Comparable version, with the comparator deciding when a
        // pair is out of order.
        if (source.length == 1) return;
        
        T arg1, arg2;

        for (int i = source.length - 1; i > 0; i--){
            boolean perfect = true;

            for (int j = 0; j < i; j++){
                arg1 = source[j];
                arg2 = source[j + 1];

                if (comparator.compare(arg1, arg2) > 0){
                    perfect = false;

                    source[j] = arg2;
                    source[j + 1] = arg1;
                }

            }

            // 数组已经完全排列成功，不需要再循环了
            if (perfect) break;
        }

    }
    
    

    // 对数组进行倒排序
    public final static void revers(final Object[] source) {
        
        if(source == null) return;
        if(source.length == 1) return;
        // Swaps mirror pairs for the first size/2 indexes, so an odd middle stays put. Example:
        // with 5 elements, 0 swaps with 4 and 1 with 3, while 2 is untouched.
        final int size = source.length, length = size / 2;
        for(int i = 0; i < length; i++) {
            final Object tmp = source[i];
            source[i] = source[size - i - 1];
            source[size - i - 1] = tmp;
        }
        
        
    }


}
