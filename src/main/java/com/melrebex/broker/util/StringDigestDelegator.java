package com.melrebex.broker.util;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ResourceContext;

/**
 * 문자열 다이제스트를 위한 정적 유틸리티 메소드를 제공합니다.
 */
public final class StringDigestDelegator {

    /**
     * 지정 길이 만큼 문자열을 표시하고 길이 보다 작을 경우 padding 합니다.
     *
     * @param source
     *            대상
     * @param limit
     *            제한길이
     * @return 제한된 문자열
     */
    public static final String getRightLimittedString(String source, int limit) {
        return StringDigestDelegator.getRightLimittedString(source, ' ', limit);
    }

    /**
     * 지정 길이 만큼 문자열을 표시하고 길이 보다 작을 경우 padding 합니다.
     *
     * @param source
     *            대상
     * @param blank
     *            패딩 문자
     * @param limit
     *            제한길이
     * @return 제한된 문자열
     */
    public static final String getRightLimittedString(String source, char blank, int limit) {
        // A source as long as the limit or longer is cut to limit - 1 characters plus "~", so the
        // result has exactly limit characters: "abcdef" with limit 4 gives "abc~", and so does
        // "abcd".
        if (source != null && source.length() >= limit) {
            return source.substring(0, limit - 1).concat("~");
        } else {
            StringBuffer buffer = null;

            try {
                buffer = ResourceContext.getAppendable();
                StringDigestDelegator.appendRightLimittedString(buffer, source, blank, limit);

                return buffer.toString();
            } finally {
                // The pooled buffer is handed back in finally, after toString has copied its
                // content, and also when appending throws.
                ResourceContext.recycleAppendable(buffer);
            }
        }
    }

    /**
     * 지정 길이 만큼 문자열을 표시하고 길이 보다 작을 경우 padding 합니다.
     *
     * @param source
     *            대상
     * @param blank
     *            패딩 문자
     * @param limit
     *            제한길이
     */
    public static final void appendRightLimittedString(StringBuffer buffer, String source, char blank, int limit) {

        if (source != null && source.length() >= limit) {
            buffer.append(source, 0, limit - 1);
            buffer.append('~');
        } else {
            // A null source yields limit padding characters; a shorter source is padded on the
            // right up to limit.
            int remain = limit;
            if (source != null) {
                buffer.append(source);
                remain -= source.length();
            }
            while (remain > 0) {
                buffer.append(blank);
                remain--;
            }
        }
    }

    /**
     * 라인별로 다이제스트된 문자열을 리턴 합니다. 빈 라인은 무시되며 각 라인 앞쪽의 공백과 탭은 제거됩니다.
     *
     * @param source
     *            문자열
     * @return 다이제스트
     */
    public static final String getLineDigestedString(String source) {
        if (source == null) {
            return Constant.BLANK_STRING;
        }

        int length = source.length();
        char elm;

        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();

            // Starts true so that leading spaces and tabs of the first line are dropped too. A run
            // of CR and LF writes one CRLF, and only after a line with content, so "  a\n\n\tb"
            // gives "a\r\nb" and a CRLF line end stays a single CRLF.
            boolean newline = true;
            for (int i = 0; i < length; i++) {
                switch (elm = source.charAt(i)) {
                    case '\n':
                    case '\r':
                        if (!newline) {
                            buffer.append('\r');
                            buffer.append('\n');
                        }
                        newline = true;
                        break;
                    case ' ':
                        if (!newline) {
                            buffer.append(elm);
                        }
                        break;
                    case '\t':
                        if (!newline) {
                            buffer.append('\t');
                        }
                        break;
                    default:
                        buffer.append(elm);
                        newline = false;
                }
            }
            return buffer.toString();
        } finally {
            ResourceContext.recycleAppendable(buffer);
        }
    }
}
