/*
 * Checks that a query-set model digested from XML exposes its id, its delegate attributes and its
 * parameter list. It also checks that the model is registered for lookup by its id. A second test
 * confirms that the query text survives a serialize-then-load round trip. Both tests call
 * TestSupport.loadModels first, so the model definitions are in place before any XML is digested.
 */
package com.melrebex.broker.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.melrebex.broker.TestSupport;
import com.melrebex.broker.common.digest.xml.XMLSerializer;
import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;
import com.melrebex.broker.util.jdbc.queryset.DelegateQuerySetContext;
import com.melrebex.broker.util.jdbc.queryset.DelegateQuerySetModel;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class ModelTest {

	@Test
	public void modelLoadsFromXml() throws Exception {
		TestSupport.loadModels();
		DelegateQuerySetModel model = XMLSerializer.getSerializer().load(
				XMLInputSourceContext.create(getClass(), "query-set.xml", false), DelegateQuerySetModel.class);
		assertEquals("model-test-find-user", model.getId());
		assertEquals("test-db", model.getStringAttribute(DelegateQuerySetModel.DELEGATE_CONNECTION_NAME));
		assertEquals("{[", model.getStringAttribute(DelegateQuerySetModel.DELEGATE_QUERY_BRACE_START));
		List<?> params = model.getListAttribute(DelegateQuerySetModel.DELEGATE_PARAMETER_LIST, true);
		assertEquals(2, params.size());
		// assertSame rather than assertEquals, because loading must register this very instance
		// with the query-set context under its model id, so the lookup returns the same object.
		assertSame(model, DelegateQuerySetContext.getContext().lookupQuerySet("model-test-find-user"));
	}

	@Test
	public void modelWrittenOutReadsBackTheSameQuery() throws Exception {
		TestSupport.loadModels();
		XMLSerializer serializer = XMLSerializer.getSerializer();
		// The inline XML writes > as &gt; but the final assertion expects a plain >, so the value
		// must be unescaped on load and escaped again by serialize for the second load to parse
		// it.
		DelegateQuerySetModel model = serializer.load(XMLInputSourceContext.create(
				"<query clazz=\"com.melrebex.broker.util.jdbc.queryset.DelegateQuerySet\"><model-id>model-test-min-qty</model-id>"
				+ "<delegate-query>SELECT NAME FROM ITEMS WHERE QTY &gt; #{min}</delegate-query></query>", false),
				DelegateQuerySetModel.class);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written under the root element name query in UTF-8, and the next load decodes the bytes
		// with the same charset, so the round trip cannot change the text through a charset
		// mismatch.
		serializer.serialize(model, out, "query", "UTF-8");
		DelegateQuerySetModel read = serializer.load(XMLInputSourceContext.create(out.toString("UTF-8"), false),
				DelegateQuerySetModel.class);
		assertEquals("SELECT NAME FROM ITEMS WHERE QTY > #{min}", read.getStringAttribute(DelegateQuerySetModel.DELEGATE_QUERY));
	}
}
