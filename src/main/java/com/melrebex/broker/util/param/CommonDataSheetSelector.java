/*
 * Reads a CommonDataSheet one row at a time through the AbstractSelector contract. currentIndex is
 * the cursor into the sheet's rows; next copies the row it points at into currentRecord under the
 * header names, and getObject, removeObjectDel and setObjectDel work only on that copy, never on
 * the sheet. open and rewind put the cursor back to 0, and close drops the sheet reference without
 * closing the sheet.
 */
package com.melrebex.broker.util.param;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.util.AbstractSelector;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.SequenceMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 
 * CommonDataSheetのレコードを一行ずつ読み出すセレクタ
 * 
 */
public final class CommonDataSheetSelector extends AbstractSelector {

    public static final CommonDataSheetSelector getInstance(final CommonDataSheet sheet) {
        final CommonDataSheetSelector result = new CommonDataSheetSelector();
        result.assign(sheet);
        return result;
    }

    /**
     * 
     * セレクタの内容を指定のDataSheetへロードする
     * 
     * @param sheet
     * @param selector
     */
    public static final void loadFromSelector(final CommonDataSheet sheet, final ISelector selector) throws Exception {
        // Values are read with getObject, so unlike CommonDataSheet.filterObject the selector
        // keeps them. endRead is reached only after the last row has been read.
        selector.open();
        final String[] headers = selector.getParameterList();
        final int keyLength = selector.getParameterLength();
        sheet.setHeaders(headers, keyLength);

        while (selector.next()) {
            final Object[] buffer = new Object[keyLength];
            for (int i = 0; i < keyLength; i++) {
                buffer[i] = selector.getObject(headers[i]);
            }
            sheet.addRecords(buffer);
        }

        selector.endRead();

    }

    CommonDataSheet parameter;

    ArrayMap<String, Object> currentRecord = new ArrayMap<String, Object>();

    private CommonDataSheetSelector() {
        super(true);
    }

    final void assign(final CommonDataSheet parameter) {
        currentRecord.clear();
        this.parameter = parameter;
        this.currentIndex = 0;
    }

    @Override
    public final int size() {
        return parameter.getRecords().size();
    }

    @Override
    public final boolean containKey(final String keyName) {
        if (parameter.getHeaders().indexOf(keyName) >= 0) {
            return true;
        }
        return false;
    }

    @Override
    public final void endRead() {
        // 特にアクションなし
    }

    @Override
    public final Object getObject(final String keyName, final Object defaultValue) {
        // A stored null and a missing key both yield defaultValue.
        final Object returnValue = currentRecord.get(keyName);
        return (returnValue == null) ? defaultValue : returnValue;
    }

    @Override
    protected final Object removeObjectDel(final String keyName) {
        return currentRecord.remove(keyName);
    }

    @Override
    protected void setObjectDel(final String key, final Object value, final boolean overWriteFlag) {
        // With overWriteFlag false, an existing key keeps its value. Writes last only until the
        // next call to next clears the map.
        if (!overWriteFlag && (currentRecord.containsKey(key))) {
            return;
        }

        currentRecord.put(key, value);
    }

    @Override
    public final int getParameterLength() {
        return parameter.getHeaders().size();
    }

    @Override
    public final String[] getParameterList() {
        return parameter.getHeaders().toArray(Constant.BLANK_STRING_ARRAY);
    }

    int currentIndex = 0;

    @Override
    public boolean hasNext() throws IOException {
        // Only checks the cursor and never moves it; next does the advancing.
        final List<Object[]> records = parameter.getRecords();
        final int size = records.size();

        if (currentIndex >= size) {
            return false;
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final boolean next(final Map serializeMap) throws IOException {
        // The map is cleared before the end check, so after the last row a failing next leaves no
        // current values. With 2 rows, the cursor goes 0 to 1 to 2, and the third call returns
        // false.
        currentRecord.clear();
        final List<Object[]> records = parameter.getRecords();
        final int size = records.size();

        if (currentIndex >= size) {
            return false;
        }

        // The cursor moves past this row before the cells are copied, and each pair is also put
        // into serializeMap when one is given.
        final Object[] targetRecord = records.get(currentIndex++);

        final List<String> headers = parameter.getHeaders();
        final int headerLength = headers.size();
        for (int i = 0; i < headerLength; i++) {
            final String key = headers.get(i);
            final Object value = targetRecord[i];
            currentRecord.put(key, value);
            if (serializeMap != null) {
                serializeMap.put(key, value);
            }
        }

        return true;
    }

    @Override
    public SequenceMap<String, Object> getCurrentAsMap() {
        return currentRecord.getGhostMap();
    }

    @Override
    public final void open() throws IOException {
        currentIndex = 0;
    }

    @Override
    public final void rewind() throws IOException {
        open();
    }

    @Override
    protected final void innerClose() {
        // The cursor is set to -1 and the sheet reference is released; the sheet itself stays open
        // for its owner.
        parameter = null;
        currentIndex = -1;
    }

}
