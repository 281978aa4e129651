/*
 * Defines numeric codes and lookup tables for the JSON parser. The B_ constants are byte category
 * codes named after characters and punctuation, the C_ constants are command codes, and the S_
 * constants are state codes. The ARRAY_OF_* tables group B_ codes into sets. Each family also gets
 * a ClassConstantsMap built from this interface and its name prefix, so a code can be paired with
 * its constant name. All values are fixed when the interface is initialised, and nothing here
 * changes them afterwards.
 */
package com.melrebex.broker.parser.json;

import com.melrebex.broker.util.ClassConstantsMap;

@Deprecated
public interface PkgConstant
{
	/**
	 * Plain character lists. DIGIT runs 1 to 9 and then 0, so a character's position is not its
	 * numeric value: DIGIT.indexOf('0') is 9, not 0.
	 */
	public static final String	ALPHABET				= "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String	DIGIT					= "1234567890";
	/**
	 * B_ codes run from 0 to 32 with no gaps. Zero is B_COMMON, so a fresh, unfilled byte array
	 * reads as B_COMMON in every slot.
	 */
	public static final byte	B_COMMON				= 0;
	public static final byte	B_CHAR_DIGIT			= 1;
	public static final byte	B_CHAR_A				= 2;
	public static final byte	B_CHAR_B				= 3;
	public static final byte	B_CHAR_C				= 4;
	public static final byte	B_CHAR_D				= 5;
	public static final byte	B_CHAR_E				= 6;
	public static final byte	B_CHAR_F				= 7;
	public static final byte	B_CHAR_L				= 8;
	public static final byte	B_CHAR_N				= 9;
	public static final byte	B_CHAR_R				= 10;
	public static final byte	B_CHAR_S				= 11;
	public static final byte	B_CHAR_T				= 12;
	public static final byte	B_CHAR_U				= 13;
	public static final byte	B_CHAR_OTHER			= 14;
	public static final byte	B_PLUS					= 15;
	public static final byte	B_MINUS					= 16;
	public static final byte	B_DOUBLE_QUTOA			= 17;
	public static final byte	B_COLON					= 18;
	public static final byte	B_COMMA					= 19;
	public static final byte	B_POINT					= 20;
	public static final byte	B_UNDER_BAR				= 21;
	public static final byte	B_EQUAL					= 22;
	public static final byte	B_SOLIDUS				= 23; //slash /
	public static final byte	B_REVERSE_SOLIDUS		= 24;
	public static final byte	B_OBJECT_START			= 25;
	public static final byte	B_OBJECT_END			= 26;
	public static final byte	B_ARRAY_START			= 27;
	public static final byte	B_ARRAY_END				= 28;
	public static final byte	B_SPACE_TAB				= 29;
	public static final byte	B_CR_LF					= 30;
	public static final byte	B_BRACE_START			= 31;
	public static final byte	B_BRACE_END				= 32;

	/**
	 * Sixteen codes for the characters accepted in a name: point, underscore, digit, the named
	 * letters and any other letter.
	 */
	public static final byte[]	ARRAY_OF_NAME_LITTERAL	= { B_POINT, B_UNDER_BAR, B_CHAR_DIGIT, B_CHAR_A, B_CHAR_B, B_CHAR_C,
			B_CHAR_D, B_CHAR_E, B_CHAR_F, B_CHAR_L, B_CHAR_N, B_CHAR_R, B_CHAR_S, B_CHAR_T, B_CHAR_U, B_CHAR_OTHER };

	/**
	 * This is filled by calling createStringLitteral during interface initialisation. It does not
	 * depend on field order, because the B_ values it reads are compile-time constants.
	 */
	public static final byte[]	ARRAY_OF_STRING_LITTERAL	= createStringLitteral();

	// index 0 stays B_COMMON
	static byte[] createStringLitteral()
	{

		// Length 30 gives slot 0, which keeps the default 0 (B_COMMON), plus slots 1 to 29 filled
		// below. B_DOUBLE_QUTOA, B_REVERSE_SOLIDUS and B_CR_LF are not in this set. Adding a code
		// means growing the array size as well.
		byte[] temp = new byte[30];

		temp[1] = B_MINUS;
		temp[2] = B_PLUS;
		temp[3] = B_POINT;
		temp[4] = B_UNDER_BAR;
		temp[5] = B_SPACE_TAB;
		temp[6] = B_CHAR_DIGIT;
		temp[7] = B_CHAR_A;
		temp[8] = B_CHAR_B;
		temp[9] = B_CHAR_C;
		temp[10] = B_CHAR_D;
		temp[11] = B_CHAR_E;
		temp[12] = B_CHAR_F;
		temp[13] = B_CHAR_L;
		temp[14] = B_CHAR_N;
		temp[15] = B_CHAR_R;
		temp[16] = B_CHAR_S;
		temp[17] = B_CHAR_T;
		temp[18] = B_CHAR_U;
		temp[19] = B_CHAR_OTHER;
		temp[20] = B_COLON;
		temp[21] = B_COMMA;
		temp[22] = B_EQUAL;
		temp[23] = B_SOLIDUS;
		temp[24] = B_OBJECT_START;
		temp[25] = B_OBJECT_END;
		temp[26] = B_ARRAY_START;
		temp[27] = B_ARRAY_END;
		temp[28] = B_BRACE_START;
		temp[29] = B_BRACE_END;

		return temp;
	}

	/**
	 * The eight codes that may follow a backslash. The letter u is not among them; the S_UNICODE
	 * states are defined separately.
	 */
	public static final byte[]		ARRAY_OF_ESCAPE_LITTERAL	= { B_DOUBLE_QUTOA, B_REVERSE_SOLIDUS, B_SOLIDUS, B_CHAR_B,
			B_CHAR_F, B_CHAR_N, B_CHAR_R, B_CHAR_T			};
	/**
	 * The digit code plus the codes for A to F, which is the letter set of hexadecimal digits.
	 */
	public static final byte[]		ARRAY_OF_UNICODE_LITTERAL	= { B_CHAR_DIGIT, B_CHAR_A, B_CHAR_B, B_CHAR_C, B_CHAR_D, B_CHAR_E, B_CHAR_F			};
	/**
	 * The start codes F, N and T, together with the R, U, E, A, L, S codes on the next table,
	 * cover every letter of true, false and null.
	 */
	public static final byte[]		ARRAY_OF_PRIMITIVE_START_LITTERAL	= { B_CHAR_F, B_CHAR_N, B_CHAR_T			};
	public static final byte[]		ARRAY_OF_PRIMITIVE_LITTERAL	= { B_CHAR_R, B_CHAR_U, B_CHAR_E, B_CHAR_A, B_CHAR_L, B_CHAR_S			};

	/**
	 * Built from this interface and the "B_" prefix, so only B_ constants belong to this map. The
	 * C_ and S_ maps below follow the same pattern with their own prefixes.
	 */
	public static final ClassConstantsMap	BYTE					= new ClassConstantsMap( PkgConstant.class, "B_" );

	/**
	 * Command codes run from 0 to 22. C_SKIP is 0, so a zero-filled command table means skip
	 * everywhere.
	 */
	public static final byte		C_SKIP					= 0;
	public static final byte		C_ADD					= 1;
	public static final byte		C_UNICODE_START			= 2;
	public static final byte		C_UNICODE_ADD			= 3;
	public static final byte		C_UNICODE_RAISE			= 4;
	public static final byte		C_RAISE_ESCAPE			= 5;
	public static final byte		C_CALLBACK_START		= 6;
	public static final byte		C_CALLBACK_END			= 7;
	public static final byte		C_RAISE_CALLBACK_FINISH	= 8;
	public static final byte		C_OBJECT_START			= 9;
	public static final byte		C_OBJECT_END			= 10;
	public static final byte		C_STRING_START			= 11;
	public static final byte		C_STRING_END			= 12;
	public static final byte		C_RAISE_ARRAY_SEP		= 13;
	public static final byte		C_RAISE_PAIR_SEP		= 14;
	public static final byte		C_ARRAY_START			= 15;
	public static final byte		C_ARRAY_END				= 16;
	public static final byte		C_NUMBER_START			= 17;
	public static final byte		C_NUMBER_END			= 18;
	public static final byte		C_PRIMITIVE_START		= 19;
	public static final byte		C_PRIMITIVE_END			= 20;
	public static final byte		C_PUSH_CURRENT_STATE	= 21;
	public static final byte		C_PARSE_FINISH			= 22;

	public static final ClassConstantsMap	COMMAND					= new ClassConstantsMap( PkgConstant.class, "C_" );

	/**
	 * State codes run from 0 to 14. S_ERROR is 0, so any state slot left at its default value
	 * reads as the error state.
	 */
	public static final byte		S_ERROR					= 0;
	public static final byte		S_START					= 1;
	public static final byte		S_FINISH				= 2;
	public static final byte		S_REQ_SIGLE_ESCAPE		= 3;
	public static final byte		S_REQ_OBJECT			= 4;
	public static final byte		S_REQ_BRACE_START		= 5;
	public static final byte		S_IN_CALLBACK			= 6;
	public static final byte		S_IN_STRING				= 7;
	public static final byte		S_IN_NUMBER				= 8;
	public static final byte		S_IN_PRIMITIVE			= 9;
	public static final byte		S_ESCAPE				= 10;
	public static final byte		S_UNICODE				= 11;
	public static final byte		S_UNICODE1				= 12;
	public static final byte		S_UNICODE2				= 13;
	public static final byte		S_UNICODE3				= 14;

	public static final ClassConstantsMap	STATE					= new ClassConstantsMap( PkgConstant.class, "S_" );
}
