/*
 * Prints a nested structure of lists, maps and boxed values to standard output, one line per
 * element. Each line starts with indentation and the nesting depth, followed by the INDEX_ name of
 * the value's kind. messagePrintVector is the public entry point. It and messagePrintObject choose
 * by instanceof, and recurse into Vector, ArrayList and Map through messagePrintVector,
 * messagePrintTable and messagePrintHash with the depth raised by one. Every line goes through
 * messagePrintOut, which appends ref.
 */
package com.melrebex.broker.service.bpel.codec;

import com.melrebex.broker.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DebugMessage {
	/**
	 * Prints nothing for null or for any type outside this chain, such as a List that is neither
	 * Vector nor ArrayList. strSpace is the caller's ready-made prefix and count is the current
	 * depth.
	 */
	private static void messagePrintObject(Object obj , Object ref, String strSpace, int count) 
	{
		if(obj == null) 
			return;
		
		if(obj instanceof Boolean) 
		{
			messagePrintOut(strSpace + "INDEX_BOOLEAN : " + obj.toString(), ref);
		} 
		else if(obj instanceof Integer) 
		{
			messagePrintOut(strSpace + "INDEX_INT : " + obj.toString(), ref);
		} 
		else if(obj instanceof Short) 
		{
			messagePrintOut(strSpace + "INDEX_SHORT : " + obj.toString(), ref);
		} 
		else if(obj instanceof Double) 
		{
			messagePrintOut(strSpace + "INDEX_DOUBLE : " + obj.toString(), ref);
		} 
		else if(obj instanceof Long) 
		{
			messagePrintOut(strSpace + "INDEX_LONG : " + obj.toString(), ref);
		} 
		else if(obj instanceof Character) 
		{
			messagePrintOut(strSpace + "INDEX_CHAR : " + obj.toString(), ref);
		} 
		else if(obj instanceof Byte) 
		{
			messagePrintOut(strSpace + "INDEX_BYTE : " + obj.toString(), ref);
		} 
		else if(obj instanceof byte[]) 
		{
			// Byte arrays are summarised by their length only, not their contents.
			Integer len = new Integer(((byte[])obj).length);
			messagePrintOut(strSpace + "INDEX_BYTES Size : " + len.intValue(), ref);
		} 
		else if(obj instanceof String) 
		{
			messagePrintOut(strSpace + "INDEX_STRING : " + obj.toString(), ref);
		} 
		else if(obj instanceof Vector )
		{
			Vector vec = (Vector )obj;
			messagePrintOut(strSpace + "INDEX_VECTOR Size: " + vec.size(), ref);
			// The nested call gets depth count + 1, which sets its own prefix.
			count++;
			messagePrintVector(vec, ref, count);
			count--;
		}
		else if(obj instanceof ArrayList )
		{
			ArrayList array = (ArrayList )obj;
			messagePrintOut(strSpace + "INDEX_TABLE Size: " + array.size(), ref);
			count++;
			messagePrintTable(array, ref, count);
			count--;
		}
		else if(obj instanceof Map )
		{
			Map hash = (Map )obj;
			messagePrintOut(strSpace + "INDEX_HASH Size: " + hash.size(), ref);
			count++;
			messagePrintHash(hash, ref, count);
			count--;
		}
	}

	private static void messagePrintTable(ArrayList array , Object ref, int count) 
	{

		String strSpace = "";
		// 리스트의 크기만큼 항목을 반복한다
		int size = array.size();

		// The prefix is three spaces per level plus the depth, so count 2 gives six spaces
		// followed by "2 : ".
		for(int k = 0; k < count; k++)
			strSpace += "   ";
		strSpace += count + " : "; 

		for(int i = 0; i < size; i++) 
		{
			Object obj = array.get(i);
			messagePrintObject(obj , ref, strSpace, count);
		}
	}

	private static void messagePrintHash(Map<Object,Object> table , Object ref, int count) 
	{

		String strkey;
		String strSpace = "";

		for(int k = 0; k < count; k++)
			strSpace += "   ";
		strSpace += count + " : "; 

		// Entries print in the map's own entry-set order: a key line, then that key's value at the
		// same prefix.
		for(Map.Entry<Object, Object> entry : table.entrySet())
		{
			// Each key is turned into printable text through StringUtils.trim before it is
			// printed.
			strkey = StringUtils.trim(entry.getKey()) ;
			messagePrintOut(strSpace + "INDEX_HASH KEY : " + strkey, ref);
			Object obj = entry.getValue();

			messagePrintObject(obj , ref, strSpace, count);
		}
	}

	public static void messagePrintVector(List vecData , Object ref, int count 
	) 
	{
		// A null list prints nothing. An empty list also prints nothing here, though a caller may
		// already have printed its size header.
		if(vecData == null) 
		{
			return;
		}
		String strSpace = "";
		for(int k = 0; k < count; k++)
			strSpace += "   ";
		strSpace += count + " : "; 
		int size = vecData.size();

		for(int i = 0; i < size; i++) 
		{

			Object obj = vecData.get(i);

			// Uses the same type order and labels as messagePrintObject, so one element prints the
			// same whether it sits at top level or inside a table or map.
			if(obj instanceof Boolean) 
			{
				messagePrintOut(strSpace + "INDEX_BOOLEAN : " + obj.toString(), ref);
			} 
			else if(obj instanceof Integer) 
			{
				messagePrintOut(strSpace + "INDEX_INT : " + obj.toString(), ref);
			} 
			else if(obj instanceof Short) 
			{
				messagePrintOut(strSpace + "INDEX_SHORT : " + obj.toString(), ref);
			} 
			else if(obj instanceof Double) 
			{
				messagePrintOut(strSpace + "INDEX_DOUBLE : " + obj.toString(), ref);
			} 
			else if(obj instanceof Long) 
			{
				messagePrintOut(strSpace + "INDEX_LONG : " + obj.toString(), ref);
			} 
			else if(obj instanceof Character) 
			{
				messagePrintOut(strSpace + "INDEX_CHAR : " + obj.toString(), ref);
			} 
			else if(obj instanceof Byte) 
			{
				messagePrintOut(strSpace + "INDEX_BYTE : " + obj.toString(), ref);
			} 
			else if(obj instanceof byte[]) 
			{
				Integer len = new Integer(((byte[])obj).length);
				messagePrintOut(strSpace + "INDEX_BYTES Size : " + len.intValue(), ref);
			} 
			else if(obj instanceof String) 
			{
				messagePrintOut(strSpace + "INDEX_STRING : " + obj.toString(), ref);
			} 
			else if(obj instanceof Vector )
			{
				Vector vec = (Vector )obj;
				messagePrintOut(strSpace + "INDEX_VECTOR Size: " + vec.size(), ref);
				count++;
				messagePrintVector(vec, ref, count);
				count--;
			}
			else if(obj instanceof ArrayList )
			{
				ArrayList array = (ArrayList )obj;
				messagePrintOut(strSpace + "INDEX_TABLE Size: " + array.size(), ref);
				count++;
				strSpace += "   ";
				messagePrintTable(array, ref, count);
				count--;
			}
			else if(obj instanceof Map )
			{
				Map hash = (Map )obj;
				messagePrintOut(strSpace + "INDEX_HASH Size: " + hash.size(), ref);
				count++;
				strSpace += "   ";
				messagePrintHash(hash, ref, count);
				count--;
			}


		}
	}
	
	/**
	 * Skips only a null text. ref is joined to every line by string concatenation, so a null ref
	 * prints as the word null.
	 */
	public static void messagePrintOut(String text , Object ref) 
	{
		if (text == null)
			return;
		
		System.out.println(text + ref);
	}
}
