/*
 * Writes a multipart container: the header names the mixed or alternative type with this part's
 * boundary, and the body emits each child part between boundary lines and ends with a closing
 * delimiter. Children are kept in an ordered list without duplicates. The validation method turns
 * the boundary string into bytes, so it has to run before either publish method.
 */
package com.melrebex.broker.mime;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.util.DateUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MultiMimePart extends MimePublishable {

	public static final SimpleDateFormat boundaryFormat = new SimpleDateFormat("'mime'.yyyy.MM.dd.HH.mm.ss.SSS");

	/**
	 * Shared by all instances; its incremented value is appended to each default boundary, so
	 * parts created within the same millisecond still get distinct boundaries.
	 */
	private static final AtomicLong boundaryCounter = new AtomicLong();

	

	@Override
	public void publishHeader(Map<String, Object> map, OutputStream out) throws IOException {
		out.write(HEADER_CONTENT_TYPE);
		// alternativeFlag chooses the subtype; false, the default, gives the mixed type.
		out.write((alternativeFlag) ? CONTENT_TYPE_ALTERNATIVE_ARRAY : CONTENT_TYPE_MIXED_ARRAY);
		out.write(HEADER_EXTENDED);
		out.write(HEADER_BOUNDARY);
		out.write(boundaryArray);
		out.write('"');
		out.write(Constant.NEW_LINE_BYTES);
	}

	@Override
	public void publishBody(Map<String, Object> map, OutputStream out) throws IOException {
		Publishable part;
		// With no parts the loop writes nothing, and the body is only the closing delimiter.
		for (int i = 0; i < parts.size(); i++) {
			part = parts.get(i);
			out.write(MimePublishable.BOUNDARY_APPENDER);
			out.write(boundaryArray);
			out.write(Constant.NEW_LINE_BYTES);
			part.publish(map, out);
			// after end boundary,need new line
			out.write(Constant.NEW_LINE_BYTES);
			out.write(Constant.NEW_LINE_BYTES);
		}
		// The closing delimiter repeats BOUNDARY_APPENDER after the boundary, which marks the end
		// of the multipart body.
		out.write(MimePublishable.BOUNDARY_APPENDER);
		out.write(boundaryArray);
		out.write(MimePublishable.BOUNDARY_APPENDER);
		out.write(Constant.NEW_LINE_BYTES);
	}
	
	/**
	 * Writes one child framed the same way as inside publishBody: the boundary line first and two
	 * line breaks after.
	 */
	protected void publishPart(Publishable part, Map<String, Object> map, OutputStream out) throws IOException {
		out.write(MimePublishable.BOUNDARY_APPENDER);
		out.write(boundaryArray);
		out.write(Constant.NEW_LINE_BYTES);
		part.publish(map, out);
		// after end boundary,need new line
		out.write(Constant.NEW_LINE_BYTES);
		out.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * Null until validateMultiPartMimePart runs; publishing before that passes null to out.write
	 * and throws.
	 */
	byte[] boundaryArray = null;

	//----------------------------------------------------------------------------------------------------------
	// below member fields are for template
	//----------------------------------------------------------------------------------------------------------


	public final boolean isAlternativeFlag() {
		return alternativeFlag;
	}
	public final void setAlternativeFlag(boolean alternativeFlag) {
		this.alternativeFlag = alternativeFlag;
	}

	public final String getBoundary() {
		return boundary;
	}
	public final void setBoundary(String boundary) {
		this.boundary = boundary;
	}

	final List<MimePublishable> parts = new ArrayList<MimePublishable>();

	/**
	 * List.contains decides duplicates through equals; a repeated part is ignored and keeps its
	 * first position.
	 */
	public final void addParts(MimePublishable part) {
		if(parts.contains(part)){
			return;
		}
		parts.add(part);
	}
	public final List<MimePublishable> getParts() {
		return parts;
	}
	/**
	 * Appends to the current list rather than replacing it, and skips entries already present.
	 */
	public final void setParts(List<MimePublishable> list) {
		for(MimePublishable part: list){
			addParts(part);
		}
	}

	@ValidationMethod
	public final void validateMultiPartMimePart() {
		this.boundaryArray = boundary.getBytes();
	}

	@MemberField(elementName = "alternative", nullable = false)
	boolean alternativeFlag = false;
	@MemberField(elementName = "boundary", nullable = false)
	String boundary = DateUtil.getFormatDate(boundaryFormat) + "." + boundaryCounter.incrementAndGet();
}
