/*
 * Pairs an ObjectOutputStream that writes into a byte buffer with an ObjectInputStream that reads
 * from a reloadable byte input, and closes both sets of streams together.
 */
package com.melrebex.broker.io;

import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ObjectFinalizer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 객체 serialize/deserialize에 사용하는 stream 묶음을 한 객체로 관리합니다.
 */
public final class RecycleObjectOutputStream extends CloseAdapter
{

	final ExtendedByteArrayOutputStream rbaos = ExtendedByteArrayOutputStream.getInstance();
	final ObjectOutputStream oos;



	final RecycleByteArrayInputStream rbis = RecycleByteArrayInputStream.getInstance();

	final ObjectInputStream ois;

	public RecycleObjectOutputStream() throws IOException, SecurityException
	{

		super();
		oos = new ObjectOutputStream(rbaos);
		// Flushing pushes the serialization header into rbaos so it can be loaded into rbis; the
		// ObjectInputStream constructor below reads that header first.
		oos.flush();
		rbis.load(rbaos.toByteArray());

		ois = new ObjectInputStream(rbis);
	}

	@Override
	protected void innerClose()
	{

		ObjectFinalizer.close(rbaos);
		ObjectFinalizer.close(rbis);

		ObjectFinalizer.close(oos);
		ObjectFinalizer.close(ois);
	}
}
