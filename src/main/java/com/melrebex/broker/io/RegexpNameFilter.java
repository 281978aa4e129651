package com.melrebex.broker.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * 파일 이름이 정규식 전체와 일치하는 경우에만 허용하는 file name filter입니다.
 *
 */
//이 Filter는 파일의 정규화된 경로를 확인하는 기능으로 사용되어서는 안됩니다. 의도가 다른 filter 객체 입니다.
public final class RegexpNameFilter implements FilenameFilter
{


	final Pattern pattern;

	public RegexpNameFilter(String regexp)
	{

		pattern = Pattern.compile(regexp);
	}

	@Override
	public final boolean accept(File dir, String name)
	{

		// matches() requires the whole name to match, not a substring. dir is ignored.
		return pattern.matcher(name).matches();
	}
}
