/*
 * Concrete, otherwise empty model type that createDefaultModel instantiates for a query set.
 */
package com.melrebex.broker.util.jdbc.queryset;

import com.melrebex.broker.model.Model;

public final class DelegateQuerySet extends Model implements DelegateQuerySetModel {

}
