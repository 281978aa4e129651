package com.melrebex.broker.util;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;

import java.io.Closeable;
import java.util.List;

/**
 * 문자열 포맷을 처리하는 간단한 토크나이저입니다. 문자열을 구분자를 기준으로 parsing 하는 역할을 합니다.
 * 토크나이저 객체는 parse(...)를 호출하여 분석할 문자열을 지정하고, nextToken(...)을 호출하여 토큰을 받으며,
 * rewind()를 호출하여 처음 위치로 되돌리는 사용 순서를 가집니다.
 */
public final class SimpleStringTokenizer implements Closeable {

    public static final boolean DEBUG = false;

    /**
     * Each call builds a new instance. Parse state lives in that instance and is never shared.
     */
    public static final SimpleStringTokenizer getInstance() {
        return new SimpleStringTokenizer();
    }

    /**
     * 분석 대상 문자열
     */
    private String source = null;

    /**
     * 구분자
     */
    private String delimiter = null;

    /**
     * 현재 index
     */
    private int index = 0;

    /**
     * 분석 문자열 길이
     */
    private int sourceSize = 0;

    /**
     * 문자열 끝에 도달했는지를 나타냅니다.
     */
    private boolean reachedEnd = false;

    private int endIndex = 0;

    boolean trim = true;

    boolean containBlank = true;

    private SimpleStringTokenizer() {
        super();
        this.source = null;
        this.delimiter = null;
        // Until a parse sets a source, index and sizes stay -1 and reachedEnd stays true, so
        // nextToken returns null.
        this.index = -1;
        this.sourceSize = -1;
        this.reachedEnd = true;
        this.endIndex = -1;
    }

    @Override
    public final void close() {
    }

    /**
     * 무정지 문자열을 해당 구분자를 기준으로 분석합니다.
     *
     * @param src
     *            분석 문자열
     * @param delimit
     *            구분자
     */
    public final void parse(String src, String delimit) {
        this.parse(src, delimit, true, true);
    }

    /**
     * 무정지 문자열을 해당 구분자를 기준으로 분석합니다.
     *
     * @param src
     *            분석 문자열
     * @param delimit
     *            구분자
     */
    public final void parse(String src, String delimit, boolean trim, boolean containBlank) {
        this.parse(src, delimit, 0, src == null ? 0 : src.length(), trim, containBlank);
    }

    /**
     * 정지범위를 갖는 문자열을 해당 구분자를 기준으로 분석합니다.
     *
     * @param src
     *            분석 문자열
     * @param delimit
     *            구분자
     * @param s
     *            시작
     * @param e
     *            종료
     */
    public final void parse(String src, String delimit, int s, int e, boolean trim, boolean containBlank) {
        if (e > 0 && s >= e) {
            throw new RuntimeException("start point is larger then end point:" + String.valueOf(s) + "/" + String.valueOf(e));
        }
        // The delimiter is checked before the source, so an empty source with a bad delimiter
        // still throws.
        if (delimit == null || delimit.length() < 1) {
            throw new RuntimeException("DELIM IS NULL OR ZERO LENGTH");
        }
        // An empty source keeps the earlier source, index, trim and containBlank values. Only the
        // end flag is set.
        if (src == null || src.length() < 1) {
            this.reachedEnd = true;
            return;
        }
        this.source = src;
        this.delimiter = delimit;
        this.index = s;
        this.sourceSize = this.source.length();
        this.reachedEnd = false;
        // An end of zero or less means the whole source.
        this.endIndex = e <= 0 ? this.sourceSize : e;

        this.trim = trim;
        this.containBlank = containBlank;
    }

    /**
     * 분석 위치를 처음으로 되돌립니다.
     */
    public final void rewind() {
        // This always restarts at 0, not at the start offset given to parse.
        this.index = 0;
        this.reachedEnd = false;
    }

    public final boolean hasMoreTokens() {
        return !this.reachedEnd;
    }

    public final int getCurrentIndex() {
        return this.index;
    }

    /**
     * 다음 토큰 값
     *
     * @return 다음 토큰, 끝에 도달한 경우 null
     */
    public final String nextToken() {
        String value;
        int length;
        while (true) {
            if (this.reachedEnd) {
                return null;
            }

            value = this.trim ? StringUtils.trim(this._nextToken()) : this._nextToken();
            length = value.length();
            // With trim on, whitespace-only tokens count as blank. If blanks are excluded and the
            // last token is blank, the next pass of the loop returns null.
            if (length > 0 || this.containBlank) {
                break;
            }
        }

        return value;
    }

    /**
     * 아직 처리하지 않고 남아있는 문자열 처리를 담당합니다.
     *
     * @return 남은 문자열, 끝에 도달한 경우 null
     */
    public final String getRemain() {
        // Returns the text up to the end of the source, ignoring endIndex.
        return this.reachedEnd ? null : this.source.substring(this.index);
    }

    /**
     * 현재 위치로 다음 구분자를 받아 문자열을 받습니다.
     *
     * @return 다음 토큰
     */
    private final String _nextToken() {
        String returnValue;
        int idx = this.source.indexOf(this.delimiter, this.index);

        // 더 이상 구분자가 없을 경우 종료 처리
        if (idx < 0 || idx > this.endIndex) {
            this.reachedEnd = true;
            // A trailing delimiter yields one final empty token. For example, "a," gives "a", then
            // "".
            if (this.index == this.sourceSize) {
                returnValue = Constant.BLANK_STRING;
            } else {
                // A delimiter starting exactly at endIndex is accepted below, which leaves index
                // past endIndex. Backing up by the delimiter length then yields an empty last
                // token. Example: "ab;cd" with e=2 gives "ab", then "".
                returnValue = this.source.substring(this.index > this.endIndex ? this.index - this.delimiter.length()
                        : this.index, this.endIndex);
            }

            return returnValue;
        }

        if (this.index == idx) {
            returnValue = Constant.BLANK_STRING;
        } else {
            returnValue = this.source.substring(this.index, idx);
        }

        // 현재 위치를 변경합니다.
        this.index = idx + this.delimiter.length();
        return returnValue;
    }

    /**
     * 현재 위치로 다음 구분자를 받아 문자열을 받습니다.
     *
     * @return 다음 토큰, 끝에 도달한 경우 null
     */
    public final String nextToken(String delim) {

        if (this.reachedEnd) {
            return null;
        }

        // Only the given delimiter is used, and endIndex, trim and containBlank are ignored. The
        // position is shared with nextToken().
        int idx = this.source.indexOf(delim, this.index);

        // 더 이상 구분자가 없을 경우 종료 처리
        if (idx < 0) {
            this.reachedEnd = true;
            if (this.index == this.sourceSize) {
                return Constant.BLANK_STRING;
            } else {
                return this.source.substring(this.index);
            }
        }

        String returnValue;
        if (this.index == idx) {
            returnValue = Constant.BLANK_STRING;
        } else {
            returnValue = this.source.substring(this.index, idx);
        }

        // 현재 위치를 변경합니다.
        this.index = idx + delim.length();
        return returnValue;
    }

    /**
     * 남아있는 모든 토큰을 배열로 받습니다.
     *
     * @return 토큰 배열
     */
    public final String[] toStringArray() {
        List<String> list = null;
        try {
            list = ResourceContext.getList();
            String token;
            while (this.hasMoreTokens()) {
                token = this.nextToken();
                // nextToken returns null for a skipped trailing blank, and that null must not go
                // into the array.
                if (token == null) {
                    continue;
                }
                list.add(token);
            }

            // The array is filled before the list goes back to ResourceContext in finally.
            return list.toArray(new String[list.size()]);
        } finally {
            ResourceContext.recycleList(list);
        }
    }

    /**
     * 한번만 사용하고 버릴 객체용 string tokenizer 생성 메소드
     *
     * @param src
     *            source
     * @param delim
     *            delimiter
     * @param trim
     *            trim 여부
     * @param containBlank
     *            blank 포함 여부
     * @return 결과
     */
    public static final String[] toStringArray(String src, String delim, boolean trim, boolean containBlank) {
        SimpleStringTokenizer token = null;
        try {
            token = SimpleStringTokenizer.getInstance();
            // This throws on a null or empty delimiter. A null or empty source gives an empty
            // array.
            token.parse(src, delim, trim, containBlank);

            return token.toStringArray();
        } finally {
            ObjectFinalizer.close(token);
        }
    }
}
