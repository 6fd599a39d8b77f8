package com.syvetix;

import android.util.Base64;

// Standard Base64 without line breaks; MyUtils swaps the URL-unsafe characters itself.
public class MyBase64
{
	public static String encode(byte[] data)
	{
		// NO_WRAP keeps the output on one line, with no newline every 76 characters.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String str)
	{
		return Base64.decode(str, Base64.NO_WRAP);
	}
}
