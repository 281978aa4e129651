/*
 * Keeps a whole sheet in memory: a header of column names plus a list of records, where each
 * record is either an Object[] row or a String carrying an error message. Rows are added once
 * initTable has fixed the header. Reading requires open or rewind first; each next call then loads
 * one record into a shared name-to-value map that getObject, containKey and the descriptions read.
 * filterEncode and filterDecode write and read the records in a compact stream format, and Java
 * serialization wraps that format through StreamSerializable.GZIP because the header and records
 * are transient.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.util.AbstractSheet;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.SequenceMap;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.TypeConvertUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MemorySheetObject extends AbstractSheet implements
		StreamSerializable.FilteredStreamSerializable {
	private static final long serialVersionUID = 8760524176072599012L;
	/**
	 * Number of header columns; this many entries are read from each row.
	 */
	protected int iColumnCount = 0;
	/**
	 * Only printed by generateCurrentRecord; the record counts returned elsewhere come from
	 * records.size().
	 */
	protected int iRecordCount = 0;
	/**
	 * Transient, so default Java serialization skips these two fields; their contents travel
	 * through writeObject and readObject instead.
	 */
	protected transient String[] arrayColumnName = null;
	protected transient ArrayList<Object> records = new ArrayList<Object>();

	public MemorySheetObject() {
		super(true);
	}


	@Override
	public boolean equals(Object obj) {
		// Equality is decided by ISheet.SheetComparator against any ISheet, not only against
		// another MemorySheetObject.
		if(obj instanceof ISheet) {
			if(ISheet.SheetComparator.compare(this, (ISheet) obj) == 0) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public final byte getCacheType() {
		return 2;
	}

	@Override
	public String getTargetClassName() {
		return SheetObject.class.getName();
	}

	@Override
	public final int getColumnCnt() {
		return iColumnCount;
	}

	@Override
	public final int getRecordCnt() {
		return records.size();
	}

	@Override
	public final int size() {
		return records.size();
	}

	@Override
	public void initTable(String... header) throws Exception {
		this.initTable(header, header.length);
	}

	@Override
	public final void initTable(List<String> header) throws Exception {
		this.initTable((String[]) header.toArray(new String[header.size()]),
				header.size());
	}

	@Override
	public final synchronized void initTable(String[] array, int length)
			throws Exception {
		// The count is stored before the copy, so it stays at length even if the copy below fails.
		this.iColumnCount = length;
		// The name array is reused when its size matches and replaced otherwise. Only the first
		// length names are copied, e.g. initTable(new String[]{"a","b","c"}, 2) keeps a and b.
		if (arrayColumnName == null || arrayColumnName.length != length) {
			arrayColumnName = new String[length];
		}
		try {
			// An array shorter than length makes the copy throw; that failure goes to ExceptionGW
			// with the array's description and the expected count.
			System.arraycopy(array, 0, arrayColumnName, 0, iColumnCount);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
					"header.copy.fail",
					Descripter.makeDescription(array), String.valueOf(iColumnCount)), thw);
		}
	}
	
	@Override
	public void openAppend(String... columnHeaders) throws Exception {
		openAppend(columnHeaders, columnHeaders.length);
	}

	@Override
	public void openAppend(String[] columnHeaders, int offset)
			throws Exception {
		// Appending only checks that the given header matches the current one, first by count and
		// then by name in order; nothing is changed. For example, with header id,name,
		// openAppend("id","nm") is rejected at index 1.
		if(offset != iColumnCount) {
			ExceptionGW.filterMessage(
					StringUtils.getSequenceMappedMessage(
							"different.header.size.cannot.append",
							String.valueOf(offset),
							String.valueOf(iColumnCount))
			);
			return;
		}
		for(int i=0; i < offset ; i++) {
			if(!arrayColumnName[i].equals(columnHeaders[i])) {
				ExceptionGW.filterMessage(
						StringUtils.getSequenceMappedMessage(
								"different.header.index.cannot.append",
								arrayColumnName[i],
								columnHeaders[i])
				);
				return;
			}
		}
	}
	
	@Override
	public final void appendRecord(Object... record) throws IOException {
		appendRecord(record, record.length);
	}

	@Override
	protected final void addRecord(Object[] narray, int nlength)
			throws IOException {
		try {
			// The row is copied into a new array of nlength entries so the caller can reuse its
			// own array; resetDescription runs even if the copy throws.
			Object[] array = new Object[nlength];
			System.arraycopy(narray, 0, array, 0, nlength);
			records.add(array);
		} finally {
			resetDescription();
		}
	}

	@Override
	protected final void addError(String error) throws IOException {
		try {
			// An error is stored as a plain String record. getRecord, the descriptions and
			// filterEncode all tell error records from rows by this type.
			records.add(error);
		} finally {
			resetDescription();
		}
	}

	@Override
	public synchronized void endAppend() throws Exception {
	}

	/**
	 * -1 means not opened. open and rewind set it to 0, next uses it and then advances it, and
	 * endRead sets it back to -1.
	 */
	transient int readIndex = -1;
	/**
	 * Holds the current record's values. getMap creates it lazily, and next, getObject, containKey
	 * and the set and remove delegates all share it.
	 */
	transient ArrayMap<String, Object> map;

	private final synchronized ArrayMap<String, Object> getMap() {
		if (map == null)
			map = new ArrayMap<String, Object>();
		return map;
	}

	@Override
	public void open() throws IOException {
		rewind();
	}

	@Override
	public void rewind() throws IOException {
		readIndex = 0;
	}

	@Override
	public int getParameterLength() {
		return getColumnCnt();
	}

	@Override
	public String[] getParameterList() {
		return arrayColumnName;
	}

	@Override
	public boolean hasNext() throws IOException {
		if (readIndex < 0) {
			// Reading before open or rewind is rejected with an unchecked exception rather than
			// returning false.
			throw new RuntimeException("open first");
		}
		if (readIndex < records.size()) {
			return true;
		}
		return false;
	}

	@Override
	public SequenceMap<String, Object> getCurrentAsMap() {
		return getMap().getGhostMap();
	}

	@Override
	public void endRead() {
		readIndex = -1;
	}

	@Override
	public boolean containKey(String name) {
		return getMap().containsKey(name);
	}

	@Override
	public final Object getObject(String name, Object dflt) {
		Object obj = getMap().get(name);
		return obj == null ? dflt : obj;
	}

	@Override
	protected final Object removeObjectDel(String name) {
		return getMap().remove(name);
	}

	@Override
	protected void setObjectDel(String key, Object value, boolean replace) {
		// With replace false, an existing key keeps its value; a missing key is added either way.
		if (getMap().containsKey(key) && !replace) {
			return;
		}
		getMap().put(key, value);
	}

	@Override
	public boolean next(Map map) throws IOException {
		if (!hasNext()) {
			return false;
		}
		// The record at readIndex is loaded and the index is then advanced, so after the first
		// next readIndex is 1.
		generateRecordDescription(readIndex++, getMap());
		if (map != null) {
			// When a map is given, it receives a copy of the shared map, including any keys set
			// through setObjectDel.
			map.putAll(getMap());
		}
		return true;
	}

	public final Object[] getRecord(int index) {
		Object obj = records.get(index);
		// Error records have no row, so null is returned for them.
		if (obj instanceof String) {
			return null;
		}
		// Values are copied into a new array sized to the current column count.
		Object[] array = new Object[iColumnCount];
		for (int i = 0; i < iColumnCount; i++) {
			array[i] = Array.get(obj, i);
		}
		return array;
	}

	public final ArrayList<Object> getRecords() {
		// Returns the live list, so any change made through it alters this sheet.
		return this.records;
	}

	public final void truncateRecords() {
		records.clear();
	}

	private final void generateRecordDescription(int index,
			Map<String, Object> map) {
		if (map == null) {
			throw new RuntimeException("target map is null");
		}
		Object current = records.get(index);
		if (!(current instanceof String)) {
			// A row clears any error key left by an earlier error record. Other keys in the map
			// stay, and null column values are stored as the blank string.
			map.remove(ISheet.ERROR_INDEX);
			
			for (int i = 0; i < iColumnCount; i++) {
				Object obj = Array.get(current, i);
				map.put(arrayColumnName[i],
						obj == null ? Constant.BLANK_STRING : obj);
			}
		} else {
			// An error record replaces the whole map with the single error entry.
			map.clear();
			map.put(ERROR_INDEX, current.toString());
		}
	}

	@Override
	public final void generateCurrentRecord(int indent, StringBuffer buff)
			throws IOException {
		String[] parameterList = getParameterList();
		int parameterLen = getParameterLength();
		Descripter.makeIndent(buff, indent);
		buff.append("[record:");
		// After next, readIndex is already past the current record, so this prints the record's
		// one-based position; e.g. after the first next it shows 1.
		buff.append(String.valueOf(readIndex));
		buff.append('/');
		buff.append(String.valueOf(iRecordCount));
		for (int i = 0; i < parameterLen; i++) {
			buff.append(Constant.NEW_LINE_CHARS);
			Descripter.generateMapEntryDescription(buff, indent + 1, parameterList[i],
					getObject(parameterList[i]));
		}
		buff.append(']');
	}

	@Override
	public final void descript(StringBuffer buff, int indent) {
		boolean isTotal = ThreadAttribute
				.getBooleanAttribute(Descripter.DESCRIPTION_POLICY);
		// Only up to DEFAULT_DESCRIPTION_LIMIT records are described unless the thread's
		// DESCRIPTION_POLICY attribute is true.
		int loop = Math.min(size(), isTotal ? Integer.MAX_VALUE : Descripter.DEFAULT_DESCRIPTION_LIMIT);
		int colsize = this.iColumnCount;

		if(indent > 0) {
			buff.append(Constant.NEW_LINE_CHARS);
			Descripter.makeIndent(buff, indent);
		}
		buff.append("[MemorySheet");
		buff.append(':');
		buff.append(String.valueOf(size()));
		buff.append(']');

		try {
			// A local map is used so that describing never disturbs the shared map of the read
			// cursor.
			ArrayMap<String, Object> map = new ArrayMap<String, Object>();

			for (int i = 0; i < loop; i++) {
				buff.append(Constant.NEW_LINE_CHARS);
				generateRecordDescription(i, map);

				Descripter.makeIndent(buff, indent);
				buff.append("record:");
				buff.append(String.valueOf(i + 1));

				Object error = map.get(ERROR_INDEX);
				if (error != null) {
					buff.append(Constant.NEW_LINE_CHARS);
					Descripter.generateDescription(buff, indent + 1, error);
					// Error records print their message and skip the column entries.
					continue;
				}

				for (int j = 0; j < colsize; j++) {
					buff.append(Constant.NEW_LINE_CHARS);
					String key = arrayColumnName[j];
					Object val = map.get(key);
					Descripter.generateMapEntryDescription(buff, indent + 1, key, val);
				}

			}
		} catch (Throwable thw) {
			// Any failure while describing is written into the buffer instead of being thrown.
			buff.append(Constant.NEW_LINE_CHARS);
			Descripter.generateDescription(buff, indent + 1, thw);
		}
	}

	@Override
	protected final void innerClose() {
		endRead();
		ObjectFinalizer.finalizeMap(map);
		// Nulling the field lets getMap build a fresh map if the sheet is read again.
		map = null;
		ObjectFinalizer._finalize(records);
	}

	@Override
	public final void filterEncode(OutputStream out) throws IOException {
		// Layout: a long 0, the record count, the column count and each column name. Then, per
		// record, a Boolean flag followed by its values (true) or by its error message (false).
		// For columns a,b with one row and one error this gives 0, 2, 2, a, b, true, v1, v2,
		// false, msg.
		SerializeCodecs.encodeLong(0L, out);
		StreamSerializer serializer = StreamSerializer.getSerializer();
		int loop = records.size();
		SerializeCodecs.encodeInteger(loop, out);
		int collen = iColumnCount;
		SerializeCodecs.encodeInteger(collen, out);
		for (int i = 0; i < collen; i++) {
			serializer.encode(out, arrayColumnName[i]);
		}
		// Each row must hold at least collen entries, since exactly that many are read from it.
		for (int i = 0; i < loop; i++) {
			Object record = records.get(i);
			if (!(record instanceof String)) {
				serializer.encode(out, true);
				for (int col = 0; col < collen; col++) {
					Object col_val = Array.get(record, col);
					serializer.encode(out, col_val);
				}
			} else {
				serializer.encode(out, false);
				serializer.encode(out, record.toString());
			}
		}
	}
	
	@Override
	public void serialize(OutputStream out) throws IOException {
		filterEncode(out);
	}

	@Override
	public final void filterDecode(InputStream in) throws IOException {
		StreamSerializer serializer = StreamSerializer.getSerializer();
		// The leading long written by filterEncode is read and discarded.
		SerializeCodecs.decodeLong(in);
		int loop = SerializeCodecs.decodeInteger(in);
		int collen = SerializeCodecs.decodeInteger(in);
		// The header is always replaced by the decoded names; String.valueOf turns a null name
		// into the text "null".
		this.arrayColumnName = new String[collen];
		for (int i = 0; i < collen; i++) {
			this.arrayColumnName[i] = String.valueOf(serializer.decode(in));
		}
		this.iColumnCount = collen;
		// Java deserialization does not initialize transient fields, so records may be null here.
		// Decoded records are appended after any records already present.
		if (records == null)
			records = new ArrayList<Object>();
		for (int i = 0; i < loop; i++) {
			Boolean isRecord = TypeConvertUtil.getBoolean(serializer
					.decode(in));
			if (isRecord.booleanValue()) {
				Object[] row = new Object[collen];
				for (int col = 0; col < collen; col++) {
					Object onecol = serializer.decode(in);
					row[col] = onecol;
				}
				this.records.add(row);
			} else {
				String errmsg = String.valueOf(serializer.decode(in));
				this.records.add(errmsg);
			}
		}
	}

	@Override
	public final void deserialize(InputStream in) throws IOException {
		filterDecode(in);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Non-transient fields are written first by the default mechanism; the header and records
		// follow through StreamSerializable.GZIP.
		out.defaultWriteObject();
		StreamSerializable.GZIP.serialize(this, out);
		checkFinalize = false;
	}

	private void readObject(ObjectInputStream in) throws java.io.IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		// Reads in the same order as writeObject: the default fields first, then the GZIP part.
		StreamSerializable.GZIP.deserialize(this, in);
		initialize(true);
	}

}
