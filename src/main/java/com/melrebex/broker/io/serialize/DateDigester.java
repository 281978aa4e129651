/*
 * Digester for java.util.Date, carried as its millisecond time in a long. Decode rebuilds the Date
 * from that long, and JSON output goes through jsonString.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;

public final class DateDigester extends IDigester<Date> {

    public DateDigester() {
	super(12, 11);
    }

    @Override
    public final Date decode(InputStream in) throws IOException {
	long date = SerializeCodecs.decodeLong(in);

	return new Date(date);
    }

    @Override
    public final void encode(OutputStream os, Date target) throws IOException {
	// Only the millisecond value survives a round trip.
	SerializeCodecs.encodeLong(target.getTime(), os);
	os.flush();
    }

    @Override
    public final void json(Writer writer, Date value) throws IOException {
	SerializeCodecs.jsonString(value, writer);
    }

    @Override
    public final boolean accept(Class clazz) {
	// Exact class match, so Date subclasses are not accepted by this digester.
	if (clazz == Date.class) {
	    return true;
	}
	else {
	    return false;
	}
    }

}
