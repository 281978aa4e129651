/*
 * Unchecked error for an object that no registered codec accepts; its bundled message includes a
 * description of that object.
 */
package com.melrebex.broker.util.json.serialize;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.Descripter;

public final class JSONCodecNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 6823397464881714269L;

    public JSONCodecNotFoundException(final Object target) {
        super(ResourceContext.getBundledMessage("cannot.find.valid.json.codec", Descripter.makeDescription(target)));
    }
}
