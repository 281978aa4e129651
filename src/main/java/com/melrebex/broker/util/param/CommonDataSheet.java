/*
 * Holds a table as a list of header names plus a list of Object array rows, and every row must be
 * at least as long as the header list. Headers must be set before rows are added. A header of
 * length zero switches the sheet into blank-record mode, where each add stores one shared empty
 * array. Sheets are filled from an ISelector, a MemorySheetObject or another sheet (copy shares
 * rows, move takes them over and closes the source), and can be read back as maps per row. Closing
 * finalizes the rows, and the debug description is built once and then reused.
 */
package com.melrebex.broker.util.param;

import com.melrebex.broker.io.serialize.MemorySheetObject;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.Descriptable;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.SelectorWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 2次元(ヘッダ検索対応)の可変長データコンテナ. RPC転送用のデータとして使用される<br>
 * 
 */
public final class CommonDataSheet extends CloseAdapter implements Serializable, Descriptable {

    private static final long serialVersionUID = -5862900210148546892L;

    /**
     * The single empty row stored for every addRecords call in blank-record mode.
     */
    private static final Object[] BLANK_RECORD = new Object[0];

    public static final CommonDataSheet getInstance(final MemorySheetObject sheetObject) {
        final CommonDataSheet result = new CommonDataSheet();
        result.load(sheetObject);
        return result;
    }

    /**
     * A value that is not an ISelector comes back unchanged. A selector is drained into a new
     * sheet, taking each value with removeObject under its header. Any failure closes the partial
     * sheet and returns the original selector, and endRead runs in every case.
     */
    public static final Object filterObject(final Object selector) {
        if (!(selector instanceof ISelector)) {
            return selector;
        }
        final ISelector delg = (ISelector) selector;

        CommonDataSheet returnValue = null;
        try {
            returnValue = new CommonDataSheet();
            delg.open();
            final String[] keys = delg.getParameterList();
            final int size = delg.getParameterLength();

            returnValue.setHeaders(keys, size);

            while (delg.next()) {
                final Object[] buf = new Object[size];
                for (int i = 0; i < size; i++) {
                    buf[i] = delg.removeObject(keys[i]);
                }
                returnValue.addRecords(buf);
            }
            return returnValue;
        }
        catch (final Throwable thw) {
            ObjectFinalizer.close(returnValue);
            return selector;
        }
        finally {
            delg.endRead();
        }
    }

    public CommonDataSheet() {
        super(true);
    }

    boolean blankRecord = false;

    /**
     * ヘッダ名のリスト
     */
    final ArrayList<String> headers = new ArrayList<String>();

    /**
     * 
     * ヘッダリストを返却する
     *
     * @return
     */
    public final List<String> getHeaders() {
        return headers;
    }

    /**
     * 
     * ヘッダリストのリストを上書きする
     * 
     * @param header
     */
    public final void setHeaders(final String[] header) {
        setHeaders(header, header.length);
    }

    /**
     * 
     * ヘッダリストのリストを上書きする
     * 
     * @param header
     */
    public final void setHeaders(final Object[] header) {
        setHeaders(header, header.length);
    }

    /**
     * Only the first size entries of hs are used, each through String.valueOf, so a null header
     * becomes the text "null". A size of 0 leaves the headers empty and sets blank-record mode.
     */
    public final void setHeaders(final Object[] hs, final int size) {
        headers.clear();
        blankRecord = false;
        if (size == 0) {
            blankRecord = true;
            return;
        }

        for (int i = 0; i < size; i++) {
            headers.add(String.valueOf(hs[i]));
        }
    }

    /**
     * 
     * ヘッダリストを上書きする
     * 
     * @param header
     */

    public final void setHeaders(final List<String> header) {
        headers.clear();
        blankRecord = false;
        final int size = header.size();
        if (size == 0) {
            blankRecord = true;
            return;
        }
        for (int i = 0; i < size; i++) {
            headers.add(header.get(i));
        }
    }

    final List<Object[]> records = new ArrayList<Object[]>();

    /**
     * 
     * レコードリストを返却する
     *
     * @return
     */
    public final List<Object[]> getRecords() {
        return records;
    }

    /**
     * 
     * レコードリストにレコードを一行追加する
     *
     * @param record
     */
    public final void addRecords(final Object[] record) {

        // In blank-record mode the argument is ignored, even when it is null, and one empty row is
        // stored.
        if (blankRecord) {
            records.add(BLANK_RECORD);
            return;
        }

        if (headers.size() == 0) {
            throw new RuntimeException("set header first");
        }

        if (record == null) {
            throw new RuntimeException("record is null");
        }

        // Rows longer than the header are accepted, and the extra cells are never exported. A
        // shorter row fails: with 3 headers and a 2-element row the message reads "invalid record
        // length:3/2". The array is stored as given, not copied.
        if (record.length < headers.size()) {
            throw new RuntimeException("invalid record length:" + String.valueOf(headers.size()) + "/" + String.valueOf(record.length));
        }

        records.add(record);
    }

    public final int getRecordCount() {
        return records.size();
    }

    /**
     * 
     * レコードを一括追加する
     *
     * @param records
     */
    public final void addRecords(final List<Object[]> records) {
        // Each row passes the single-row checks, so a bad row throws after the rows before it have
        // already been added.
        final int size = records.size();
        for (int i = 0; i < size; i++) {
            addRecords(records.get(i));
        }
    }

    /**
     * 
     * レコードをマージする
     *
     * @param sheet
     */
    public final CommonDataSheet mergeRecords(final CommonDataSheet sheet) {
        final List<String> recHeader = sheet.getHeaders();
        final int size = recHeader.size();
        // When the column counts differ, the mismatch goes to ExceptionGW.filterMessage, and if
        // that returns this sheet is left unchanged.
        if (size != headers.size()) {
            ExceptionGW.filterMessage(-1, "header.size.different");
            return this;
        }

        for (int i = 0; i < size; i++) {
            // Each column whose name differs is reported separately. If the reports return, the
            // rows are still appended, and the same arrays are then held by both sheets.
            if (!recHeader.get(i).equals(headers.get(i))) {
                ExceptionGW.filterMessage(-1, "header.name.different");
            }
        }
        records.addAll(sheet.getRecords());
        return this;
    }

    public final List<Map<String, Object>> exportAsMapList() {
        final ArrayList<Map<String, Object>> returnValue = new ArrayList<Map<String, Object>>();
        appendToMapList(returnValue);
        return returnValue;
    }

    public final void appendToMapList(final List<Map<String, Object>> returnValue) {
        appendToMapList(returnValue, null);
    }

    public final void appendToMapList(final List<Map<String, Object>> returnValue, final String selectorKey) {

        // With no selector key, each row becomes one map through exportAsMap.
        if (selectorKey == null) {
            final int recordSize = records.size();
            for (int i = 0; i < recordSize; i++) {
                returnValue.add(exportAsMap(i));
            }
            return;
        }

        if (records.size() < 1) {
            return;
        }
        // With a key, the cell in that column of the first row is taken as a nested selector, and
        // its rows, not this sheet's rows, become the maps. An empty sheet or an unknown column
        // adds nothing. Errors go to filterThrowable, and the selector is closed in finally.
        final int recordPos = headers.indexOf(selectorKey);

        if (recordPos < 0) {
            return;
        }

        // 最初のレコードはselectorだという事でチェック抜かし
        ISelector delg = null;
        try {
            delg = SelectorWrapper.wrap(records.get(0)[recordPos]);
            delg.open();
            final String[] keys = delg.getParameterList();
            final int size = delg.getParameterLength();
            while (delg.next()) {
                final Map<String, Object> buf = new ArrayMap<String, Object>();
                for (int i = 0; i < size; i++) {
                    final String key = keys[i];
                    final Object val = delg.removeObject(key);
                    buf.put(key, val);
                }
                returnValue.add(buf);
            }
        }
        catch (final Throwable thw) {
            ExceptionGW.filterThrowable(-1, "extract.map.list.error", thw);
        }
        finally {
            ObjectFinalizer.close(delg);
        }

    }

    /**
     * 
     * 指定レコードをMapとしてエクスポートする
     *
     * @return
     */
    public final Map<String, Object> exportAsMap(final int record) {
        // An index at or past the row count returns null. The map takes one entry per header, so a
        // blank-mode sheet yields an empty map.
        if (record >= records.size()) {
            return null;
        }

        final Map<String, Object> returnValue = new ArrayMap<String, Object>();
        final ArrayList<String> fieldNames = headers;
        final int size = fieldNames.size();
        final Object[] fieldValues = records.get(record);
        for (int i = 0; i < size; i++) {
            returnValue.put(fieldNames.get(i), fieldValues[i]);
        }

        return returnValue;
    }

    /**
     * 
     * レコードリストを消去する
     */
    public final void truncateRecords() {
        records.clear();
    }

    /**
     * 
     * レコードリストをfinalizeする
     */
    public final void clearRecords() {
        ObjectFinalizer.finalizeList(records);
    }

    @Override
    protected final void innerClose() {
        clearRecords();
    }

    /**
     * 
     * インスタンスをコピーする
     *
     * @param src
     */
    public final void copy(final CommonDataSheet src) {
        import0(src, false);
    }

    /**
     * 
     * インスタンスを移動する<br>
     * 取り込んだ後、移動元のヘッダとレコードを消去してクローズする
     *
     * @param src
     */
    public final void move(final CommonDataSheet src) {
        import0(src, true);
    }

    /**
     * The current rows are finalized first because they are about to be replaced. For copy, both
     * sheets then share the same row arrays.
     */
    private final void import0(final CommonDataSheet src, final boolean moveFlag) {
        clearRecords();
        headers.clear();
        blankRecord = src.blankRecord;
        headers.addAll(src.headers);
        if (moveFlag) {
            src.headers.clear();
        }

        records.addAll(src.records);
        // On move, the source list is emptied before the source is closed, so its innerClose,
        // which finalizes its own list, does not reach the rows now held here.
        if (moveFlag) {
            src.truncateRecords();
            ObjectFinalizer.close(src);
        }
    }

    /**
     * 
     * MemorySheetObjectの内容を読み込み、読み込み元はクローズする
     *
     * @param source
     */

    public final void load(final MemorySheetObject source) {
        clearRecords();

        headers.clear();
        blankRecord = false;
        final String[] header = source.getParameterList();
        // The column count comes from getColumnCnt rather than from the array length, and null
        // rows are skipped.
        final int headerLength = source.getColumnCnt();
        for (int i = 0; i < headerLength; i++) {
            headers.add(header[i]);
        }
        final int size = source.size();
        for (int i = 0; i < size; i++) {
            final Object[] record = source.getRecord(i);
            if (record == null) {
                continue;
            }
            final int cnt = record.length;
            for (int idx = 0; idx < cnt; idx++) {
                final Object elm = record[idx];
                // Nested MemorySheetObject cells are replaced in place by sheets loaded
                // recursively, so each of those inner sources is also truncated and closed.
                record[idx] = (elm instanceof MemorySheetObject) ? CommonDataSheet.getInstance((MemorySheetObject) elm) : elm;
            }
            records.add(record);
        }
        source.truncateRecords();
        ObjectFinalizer.close(source);
    }

    /**
     * デバッグ用のdump文字列
     */
    String desc = null;

    @Override
    public String getDescription() {
        // The text is built on the first call and then reused, so later changes to headers or rows
        // do not show. A failure returns Object's toString and caches nothing.
        if (desc == null) {
            StringBuffer body = null;
            try {
                body = ResourceContext.getAppendable();
                descript(body, 0);
                desc = body.toString();
            }
            catch (final Throwable thw) {
                return super.toString();
            }
            finally {
                ResourceContext.recycleAppendable(body);
            }
        }

        return desc;
    }

    @Override
    public void descript(final StringBuffer buf, final int level) {
        final List<String> header = getHeaders();
        final int columnSize = header.size();
        final List<Object[]> records = getRecords();
        final boolean maximumFlag = ThreadAttribute.getBooleanAttribute(Descripter.DESCRIPTION_POLICY);
        // When the thread's description policy attribute is true every row is printed; otherwise
        // the count is capped at Descripter.DEFAULT_DESCRIPTION_LIMIT. With 3 rows and no cap, the
        // heading reads "[DataSheet:3/3]".
        final int limitSize = Math.min(records.size(), maximumFlag ? Integer.MAX_VALUE : Descripter.DEFAULT_DESCRIPTION_LIMIT);

        if (level > 0) {
            buf.append(Constant.NEW_LINE_CHARS);
        }
        Descripter.makeIndent(buf, level);
        buf.append("[DataSheet");
        buf.append(':');
        buf.append(String.valueOf(limitSize));
        buf.append('/');
        buf.append(String.valueOf(records.size()));
        buf.append(']');

        // A row shorter than the header, which load can produce, throws inside the loop, and the
        // throwable's description is appended in place of the rest of the output.
        try {
            for (int i = 0; i < limitSize; i++) {
                buf.append(Constant.NEW_LINE_CHARS);
                Descripter.makeIndent(buf, level);
                buf.append("record:");
                buf.append(String.valueOf(i));
                final Object[] body = records.get(i);
                for (int j = 0; j < columnSize; j++) {
                    buf.append(Constant.NEW_LINE_CHARS);
                    final String key = header.get(j);
                    Descripter.generateMapEntryDescription(buf, level + 1, key, body[j]);
                }
            }
        }
        catch (final Throwable thw) {
            buf.append(Constant.NEW_LINE_CHARS);
            Descripter.generateDescription(buf, level + 1, thw);
        }
    }
}
