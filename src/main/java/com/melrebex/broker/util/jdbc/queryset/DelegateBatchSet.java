package com.melrebex.broker.util.jdbc.queryset;

import com.melrebex.broker.model.Model;

/**
 * 하나의 Connection에서 순차적으로 Query Set를 수행하는 Batch Model.<br/>
 */
public final class DelegateBatchSet extends Model implements DelegateBatchSetModel {
}//end of DelegateBatchSet.java
