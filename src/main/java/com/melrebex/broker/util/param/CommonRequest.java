/*
 * Wraps request parameters as either a map or a CommonDataSheet. type starts at PARAM_TYPE_INITIAL
 * and is fixed by the first setMap, setSheet, getMap or getSheet, after which a setter of either
 * kind throws. The other form can still be read: getMap builds a map from row 0 of the sheet, and
 * getSheet builds a one-row sheet from the map. Each result is kept in its field, so later changes
 * to the source are not reflected. Serializing a request closes it, which closes its sheet.
 */
package com.melrebex.broker.util.param;

import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ObjectFinalizer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * モジュールに対するMap型もしくはSheet型のリクエストラッパー
 * 
 */
public final class CommonRequest extends CloseAdapter implements Serializable {

    private static final long serialVersionUID = -3026406009707657827L;

    public static final CommonRequest DEFAULT_REQUEST;

    public static final int PARAM_TYPE_INITIAL = 0;

    public static final int PARAM_TYPE_MAP = 1;

    public static final int PARAM_TYPE_SHEET = 2;

    static {
        // Calling getSheet on the fresh request fixes it as sheet type, and it then holds one row
        // with the column DUMMY set to "X".
        DEFAULT_REQUEST = new CommonRequest();
        final CommonDataSheet sheet = DEFAULT_REQUEST.getSheet();
        sheet.setHeaders(new String[] {"DUMMY"});
        sheet.addRecords(new Object[] {"X"});
    }

    int type = PARAM_TYPE_INITIAL;

    public int getType() {
        return type;
    }

    String processId = null;

    public String getProcessId() {
        return processId;
    }

    /**
     * 
     * プロセスIDをセットします
     *
     * @param processId
     */
    public void setProcessId(final String processId) {
        this.processId = processId;
    }

    /**
     * type == PARAM_TYPE_MAP の場合のパラメータ. type == PARAM_TYPE_SHEET の場合はシートの0行目から作成される
     */
    Map<String, Object> map = null;

    /**
     * 
     * Mapをセットします<br>
     * 型が未設定の場合のみ設定可能です
     *
     * @param map
     */
    public void setMap(final Map<String, Object> map) {
        // Allowed only while the type is unset, so setMap after getMap or getSheet throws even
        // when no map has been stored.
        if (type == PARAM_TYPE_INITIAL) {
            type = PARAM_TYPE_MAP;
            this.map = map;
        }
        else {
            throw new RuntimeException("already assign none hash type");
        }
    }

    public Map<String, Object> getMap() {
        if (map == null) {
            // On an unset request, getMap fixes the type as map and returns a new empty HashMap. A
            // sheet-type request whose sheet was set to null throws.
            if (type == PARAM_TYPE_INITIAL) {
                type = PARAM_TYPE_MAP;
                map = new HashMap<String, Object>();
            }
            else if (type == PARAM_TYPE_SHEET && (sheet != null)) {
                map = new HashMap<String, Object>();
                // シート型のレコードの0行目のみをMapへ
                final int size = sheet.getRecords().size();
                if (size > 0) {
                    final List<String> keys = sheet.getHeaders();
                    final Object[] record = sheet.getRecords().get(0);
                    final int keySize = keys.size();
                    for (int i = 0; i < keySize; i++) {
                        map.put(keys.get(i), record[i]);
                    }
                }
            }
            else {
                throw new RuntimeException("already assign none hash type");
            }
        }

        return map;
    }

    CommonDataSheet sheet = null;

    /**
     * 
     * DataSheetをセットします
     * 
     * @param sheet
     */
    public final void setSheet(final CommonDataSheet sheet) {

        if (type == PARAM_TYPE_INITIAL) {
            type = PARAM_TYPE_SHEET;
            this.sheet = sheet;
        }
        else {
            throw new RuntimeException("already assign none sheet type");
        }
    }

    /**
     * 
     * DataSheetを返却します
     * 
     * @return
     */
    public final CommonDataSheet getSheet() {
        if (sheet == null) {
            if (type == PARAM_TYPE_INITIAL) {
                type = PARAM_TYPE_SHEET;
                sheet = new CommonDataSheet();
            }
            else if (type == PARAM_TYPE_MAP && (map != null)) {
                // Mapの内容から1行のシートを作成
                final int size = map.size();
                // The header order follows the map's iteration order, so {a=1, b=2} may give
                // headers [a, b] with the row [1, 2]. An empty map gives size 0, which puts the
                // sheet in blank-record mode with one empty row.
                final String[] headers = new String[size];
                final Object[] records = new Object[size];
                int index = 0;
                for (final Map.Entry<String, Object> entry : map.entrySet()) {
                    headers[index] = entry.getKey();
                    records[index] = entry.getValue();
                    index += 1;
                }
                sheet = new CommonDataSheet();
                sheet.setHeaders(headers, size);
                sheet.addRecords(records);
            }
            else {
                throw new RuntimeException("already assign none sheet type");
            }
        }

        return sheet;
    }

    int maxResultRecords = 100;

    public int getMaxResultRecords() {
        return maxResultRecords;
    }

    public void setMaxResultRecords(final int maxResultRecords) {
        this.maxResultRecords = maxResultRecords;
    }

    @Override
    protected void innerClose() {
        // Only the sheet is closed, and that includes a sheet derived from a map-type request. The
        // map is left as it is.
        ObjectFinalizer.close(sheet);
    }

    private void writeObject(final ObjectOutputStream o) throws IOException {
        // The default serialization writes the fields first; close then runs innerClose, so after
        // it is written a request's sheet is closed.
        o.defaultWriteObject();
        // 書き出し後にリソースを解放する
        close();
    }

}
