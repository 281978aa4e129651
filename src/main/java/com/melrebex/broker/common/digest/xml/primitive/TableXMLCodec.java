/*
 * Converts an ISheet to and from a branch of rec elements, one rec per record. Encoding opens the
 * sheet and walks it with next(). Each record becomes either an error rec holding a CDATA message
 * or a rec of col children encoded through XMLSerializerDelegator. Decoding builds a sheet from
 * the factory, takes the column names and count from the first non-error rec, and appends every
 * record in order. Both directions register the sheet with SerialCycleIndicator first and release
 * it in finally.
 */
package com.melrebex.broker.common.digest.xml.primitive;

import com.melrebex.broker.common.digest.xml.XMLDigestCodecFactory;
import com.melrebex.broker.common.digest.xml.XMLDigestFailException;
import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.io.SerialCycleIndicator;
import com.melrebex.broker.io.serialize.StreamDigesterObjectFactory;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.xml.XMLUtil;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * {@link XMLDigestCodec} impl for {@link ISheet}. Generate like :
 * 
 * &lt;branch type=&quot;sheet&quot;&gt;
 *          &lt;rec&gt;
 *                  &lt;col column_name=&quot;KEY&quot;&gt;1234567890&lt;/col&gt;
 *                  &lt;col column_name=&quot;CODE&quot;&gt;&lt;![CDATA[00000]]&gt;&lt;/col&gt;
 *          &lt;/rec&gt;
 *          &lt;rec&gt;
 *                  &lt;col&gt;1234567890&lt;/col&gt;
 *                  &lt;col&gt;&lt;![CDATA[00001]]&gt;&lt;/col&gt;
 *          &lt;/rec&gt;
 *           ...
 *          &lt;rec status=&quot;error&quot;&gt;
 *                  &lt;![CDATA[Error]]&gt;
 *          &lt;/rec&gt;
 * &lt;/branch&gt;
 */
public final class TableXMLCodec extends AbstractStructCodec {

    public static final String TYPE_VALUE = "sheet";

    public static final String RECORD_ELEMENT_NAME = "rec";

    public static final String RECORD_STATUS_NAME = "status";

    public static final String COLUMN_ELEMENT_NAME = "col";

    /**
     * Set only on the columns of the first non-error record; convert reads names solely from that
     * record, so later records are matched to columns by position.
     */
    public static final String COLUMN_NAME_ATTR_NAME = "column_name";

    public TableXMLCodec() {
        super(TYPE_VALUE, new Class[]{ISheet.class});
    }

    protected final boolean isMustConvert(Node node) {
        return XMLUtil.getAttribute(node, "type", Constant.BLANK_STRING).equalsIgnoreCase(TYPE_VALUE);
    }

    protected final void append(Element elm, Object obj) throws XMLDigestFailException {
        ISheet sheet = (ISheet) obj;
        boolean create = false;
        boolean isFirst = true;
        Document doc = elm.getOwnerDocument();
        try {
            // The returned flag decides cleanup in finally: removeStruct when this call registered
            // the sheet, removeIndicator otherwise.
            create = SerialCycleIndicator.registIndicator(sheet);
            sheet.open();
            // Header and length are read once, after the first successful next(); an empty sheet
            // writes no rec children at all.
            if(sheet.next()) {
                String[] header = sheet.getParameterList();
                int headerLength = sheet.getParameterLength();
                do {
                    Element entry = doc.createElement(RECORD_ELEMENT_NAME);
                    Object error = sheet.getObject(ISelector.ERROR_INDEX);
                    if(error != null) {
                        entry.setAttribute(RECORD_STATUS_NAME, "error");
                        entry.appendChild(doc.createCDATASection(String.valueOf(error)));
                    } else {
                        // isFirst flips only after a normal record, so if the leading records are
                        // errors the column names still land on the first normal one.
                        appendRecord(entry, sheet, header, headerLength, isFirst);
                        isFirst = false;
                    }
                    elm.appendChild(entry);
                } while (sheet.next());
            }
        } catch (Throwable e) {
            // Any failure, including a runtime one, reaches the caller as an
            // XMLDigestFailException with code 4 and the cause attached.
            throw new XMLDigestFailException(4, StringUtils.getSequenceMappedMessage("table.convert.error"),
                    e);
        } finally {
            // Runs on success and failure alike, so the read ends and the cycle registration is
            // released even when encoding stops part way.
            sheet.endRead();
            if (create) {
                SerialCycleIndicator.removeStruct(sheet);
            } else {
                SerialCycleIndicator.removeIndicator(sheet);
            }
        }
    }

    /**
     * Writes headerLength col elements in header order and fetches each value by column name;
     * values pass through filterUnknownObject here, and convert reverses this with
     * revertUnknownObject.
     */
    private final void appendRecord(Element entry, ISheet sheet, String[] header, int headerLength, boolean isFirst) throws XMLDigestFailException {
        for (int i = 0; i < headerLength; i++) {
            String colName = header[i];
            Object colValue = sheet.getObject(colName);
            Element column = XMLSerializerDelegator.appendNamedElement(entry, COLUMN_ELEMENT_NAME, SerialCycleIndicator.filterUnknownObject(colValue));
            if (isFirst) {
                column.setAttribute(COLUMN_NAME_ATTR_NAME, colName);
            }
        }
    }

    /**
     * Receives the rec elements in document order and returns a filled sheet; on any failure the
     * partly built sheet is closed before the exception leaves.
     */
    protected final Object convert(List<Element> list) throws XMLDigestFailException {
        final int length = list.size();
        ISheet sheet = null;
        List<Element> tmpList = null;
        boolean create = false;
        try {
            tmpList = ResourceContext.getList();
            sheet = StreamDigesterObjectFactory.getSheetInstance();
            create = SerialCycleIndicator.registIndicator(sheet);
            int columnSize = 0;
            String[] header = null;
            Object[] value = null;
            boolean headerAlreadyConvert = false;
            Element elm;
            for(int i = 0; i < length; i ++) {
                elm = list.get(i);
                final String status = StringUtils.trim(elm.getAttribute(RECORD_STATUS_NAME));
                if(status.equalsIgnoreCase("error")) {
                    sheet.appendError(XMLUtil.getStringValue(elm));
                } else {
                    tmpList.clear();
                    XMLUtil.extractChildElement(elm, tmpList);
                    // Only the first non-error rec enters here. Example: with cols KEY and CODE it
                    // sets header {"KEY","CODE"} and columnSize 2; a later rec with fewer col
                    // children fails on tmpList.get and the whole decode fails.
                    if(header == null || value == null) {
                        columnSize = tmpList.size();
                        header = new String[columnSize];
                        value = new Object[columnSize];
                        for(int j = 0; j < columnSize; j ++) {
                            header[j] = tmpList.get(j).getAttribute(COLUMN_NAME_ATTR_NAME);
                        }
                        sheet.initTable(header, columnSize);
                        headerAlreadyConvert = true;
                    }
                    // The same value array is refilled for each record, and each col is decoded
                    // with a null parent.
                    for(int j = 0; j < columnSize; j ++) {
                         final Object obj = XMLDigestCodecFactory.getFactory().decode(null, tmpList.get(j));
                         value[j] = SerialCycleIndicator.revertUnknownObject(obj);
                    }
                    sheet.appendRecord(value, columnSize);
                }
            }
            // When every rec was an error or the list was empty, the sheet is still given a header
            // through initTable("_") before endAppend.
            if(!headerAlreadyConvert) 
                sheet.initTable("_");
            sheet.endAppend();
            return sheet;
        } catch (Throwable thw) {
            ObjectFinalizer.close(sheet);
            // An XMLDigestFailException from nested decoding is rethrown as is; anything else is
            // wrapped with code 4.
            if(thw instanceof XMLDigestFailException)
                throw (XMLDigestFailException)thw;
            throw new XMLDigestFailException(4, thw);
        } finally {
            ResourceContext.recycleList(tmpList);
            if(create)
                SerialCycleIndicator.removeStruct(sheet);
            else
                SerialCycleIndicator.removeIndicator(sheet);
        }
    }

}
