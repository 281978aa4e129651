/*
 * Holds configuration values in a map, loaded from a file, a class resource or a stream in a
 * key=value text format, with "${...}" references resolved against values already stored. Three
 * collections work together: valueMap holds the current values, fixedMap holds values that are
 * reapplied on every reload, and removeKeys names keys that are stripped after every load. Once a
 * file has been loaded, each get compares its modification time with the last load and reparses
 * the file if it differs. Environment variables and system properties can optionally be seeded
 * first, so that file lines can reference or override them.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.template.CommonTemplateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 設定値のロード/ 保持/ 利用するクラスです。
 * <ul><li>リソースフィルタ利用</li>
 *     <li>値からのリソースフィルタ利用多段検索</li>
 * </ul>
 */
public final class ValueChainedProperties {

  /**
   * Current values read by get. Each stream load clears and rebuilds it.
   */
  final ArrayMap<String, Object> valueMap;

  /**
   * Values from registFixedAttribute. Each stream load copies them back into valueMap before
   * parsing, so they survive reloads. A file line with the same key still overwrites them.
   */
  final ArrayMap<String, Object> fixedMap;

  /**
   * Keys deleted from valueMap at the end of each stream load, after the file lines, so a removal
   * beats both fixed values and the file. Entries are kept free of duplicates.
   */
  final ArrayList<String> removeKeys;

  /**
   * When true, loadDefault seeds valueMap with environment variables and system properties on
   * construction, on reset and at the start of each stream load.
   */
  final boolean loadSystemProperty;

  /** 読み込み対象のファイル */
  File resourceFile = null;

  /** 前回読み込みしたプロパティの更新時刻 */
  long currentFileTime = -1;

  /** ファイル読み込み時の文字エンコーディング */
  String currentCharset = Constant.FILE_ENCODING;

  public ValueChainedProperties() {
    this(false);
  }

  public ValueChainedProperties(boolean loadSystemProperty) {
    this.loadSystemProperty = loadSystemProperty;
    this.valueMap = new ArrayMap<String, Object>();
    this.fixedMap = new ArrayMap<String, Object>();
    this.removeKeys = new ArrayList<String>();
    // Defaults are seeded before any load, so ${} references in file lines can already resolve
    // against them.
    loadDefault();
  }

  public Map<String, Object> getValueMap() {
    return valueMap;
  }

  /**
   * resourceFile and currentFileTime are kept. An unchanged file is therefore not reloaded by get,
   * and values stay empty until the file changes or load is called again.
   */
  public final void reset() {
    valueMap.clear();
    fixedMap.clear();
    removeKeys.clear();
    loadDefault();
  }

  private final void loadDefault() {
    if (loadSystemProperty) copySystemProperty(valueMap);
  }

  /**
   * Reparses only when lastModified differs from the last successful load. A missing file reports
   * 0, which differs from the initial -1, so a first attempt is always made. Failures are logged
   * and currentFileTime is left as it was, so the next get retries.
   */
  private final void checkResourceFile() {
    if (resourceFile == null) return;
    long time = resourceFile.lastModified();
    if (time == currentFileTime) return;
    InputStream s = null;
    try {
      s = new FileInputStream(resourceFile);
      load(s);
      currentFileTime = time;
    } catch (Throwable exp) {
      CommonLogGW.error("CommonLogGW.loading.error", exp);
    } finally {
      ObjectFinalizer.close(s);
    }
  }

  public final void clearRemoveAttribute(String key) {
    if (removeKeys.contains(key)) removeKeys.remove(key);
  }

  /**
   * Deletes the key from both maps at once and records it, so that every later stream load strips
   * it again.
   */
  public final void registRemoveAttribute(String key) {
    fixedMap.remove(key);
    valueMap.remove(key);
    if (removeKeys.contains(key)) return;
    removeKeys.add(key);
  }

  /**
   * 再読み込み後も保持される固定値を登録します。valueがnullならば削除キーとして登録します。
   * @param key キー
   * @param value 値
   */
  public void registFixedAttribute(String key, Object value) {
    if (value == null) {
      registRemoveAttribute(key);
      return;
    }
    fixedMap.put(key, value);
    // put trims and expands the value, so fixedMap keeps the raw value while valueMap gets the
    // processed one.
    put(key, value);
    if (removeKeys.contains(key)) removeKeys.remove(key);
  }

  /**
   * Trims the value, then resolves ${name} references against valueMap. The value is cast to
   * String before expansion, so it must be a String or null after trimming.
   */
  public Object put(String key, Object value) {
    value = StringUtils.trim(value);
    value = CommonTemplateUtil.getConvertString(
      (String)value,
      (Map)valueMap,
      "${",
      "}",
      true);
    return valueMap.put(key, value);
  }

  /**
   * A missing key and a stored null both yield dValue.
   */
  public Object get(String key, Object dValue) {
    checkResourceFile();    //更新されていればリロード
    Object rVal = valueMap.get(key);
    if (rVal != null) return rVal;
    return dValue;
  }

  /**
   * ファイルからプロパティの読み込みを行います。
   * @param target 読み込むファイル
   * @exception IOException 読み込みに失敗した場合
   */
  public synchronized void load(File target) throws IOException {
    load(target, Constant.FILE_ENCODING);
  }

  /**
   * ファイルからプロパティの読み込みを行います。ファイルが更新されていれば取得時に再読み込みします。
   * @param target 読み込むファイル
   * @param charset 文字エンコーディング
   * @exception IOException 読み込みに失敗した場合
   */
  public synchronized void load(File target, String charset) throws IOException {
    // A null charset falls back to the default encoding. Setting resourceFile makes every later
    // get watch this file.
    currentCharset = ((charset == null) ? Constant.FILE_ENCODING : charset);
    resourceFile = target;
    // Load errors are logged inside checkResourceFile rather than thrown, so this path does not
    // raise the declared IOException.
    checkResourceFile();
  }

  /**
   * リソースからプロパティの読み込みを行います。
   * @param rCls リソースをもつクラス
   * @param rLocation リソースの場所
   * @return boolean リソースがないか読み込みに失敗すればfalseを返す
   */
  public synchronized boolean load(Class rCls, String rLocation) {
    return load(rCls, rLocation, Constant.FILE_ENCODING);
  }

  /**
   * リソースからプロパティの読み込みを行います。
   * @param rCls リソースをもつクラス
   * @param rLocation リソースの場所
   * @param charset 文字エンコーディング。nullならば既定のエンコーディング
   * @return boolean リソースがないか読み込みに失敗すればfalseを返す
   */
  public synchronized boolean load(Class rCls, String rLocation, String charset) {
    // The charset is kept in currentCharset, which later reloads of a watched file also use.
    currentCharset = ((charset == null) ? Constant.FILE_ENCODING : charset);
    InputStream is = null;
    try {
      is = rCls.getResourceAsStream(rLocation);
      // A missing resource returns false and leaves the current values untouched.
      if (is == null) {
        return false;
      }
      load(is);
    } catch (Throwable exp) {
      StringBuilder sb = new StringBuilder("CommonLogGW.property.load.error:");
      sb.append(rCls.getName());
      sb.append(":");
      sb.append(rLocation);
      // Any failure, including a decoding error, is reported with the class name and location,
      // then false is returned.
      ExceptionGW.filterThrowable(-1, sb.toString(), exp);
      return false;
    } finally {
      ObjectFinalizer.close(is);
    }
    return true;
  }

  /**
   * プロパティをストリームからロードします。
   *
   * <pre>
   * 1.	"#" で始まる行は行コメントとみなす。
   * 2.	"/**" で始まる行から "*／" で終わる行まではブロックコメントとして無視。
   * 3.	"\" 行連結文字。複数行の値設定に対応
   * 4.	"=" 区切り文字
   * 5.	"${}" 文を変数参照
   * </pre>
   * @param is java.io.InputStream
   * @exception IOException ストリーム読み込み時例外
   */
  public synchronized void load(InputStream is) throws IOException {
    // Each load replaces earlier contents rather than merging with them. The order is defaults,
    // then fixed values, then file lines, then removals, so a later source wins for the same key.
    valueMap.clear();
    loadDefault();
    for (Entry<String, Object> ent : fixedMap.entrySet())
      put(ent.getKey(), ent.getValue());
    BufferedReader reader =
      new BufferedReader(new InputStreamReader(is, currentCharset));
    StringBuffer tBuffer = new StringBuffer();
    String tLine = null;
    boolean inDoc = false;
    while ((tLine = reader.readLine()) != null) {
      if (tLine.startsWith("#")) continue;				//コメント
      if (tLine.startsWith("/**")) {			//ブロックコメント開始
        inDoc = !tLine.endsWith("*/");
        continue;
      }
      if (tLine.endsWith("*/")) {
        inDoc = false;
        continue;
      }
      if (inDoc) continue;
      // Blank lines are skipped only between entries. Inside a continuation, a blank line ends the
      // value.
      if (tLine.length()==0 && tBuffer.length()==0) continue;
      // The trailing backslash is dropped and the line is joined to the next with CRLF. For
      // example, "a=x\" followed by "y" stores "x\r\ny" under "a".
      if (tLine.endsWith("\\")) {
        tBuffer.append(tLine.substring(0, tLine.length()-1));
        tBuffer.append("\r\n");
        continue;
      } else {
        tBuffer.append(tLine);
      }
      String row = tBuffer.toString();
      tBuffer.setLength(0);
      // The split is at the first '=', so values may contain '='. For example, "url=a=b" gives key
      // "url" and value "a=b". Lines without '=' are discarded.
      int idx = row.indexOf('=');
      if (idx < 0) {
        continue;
      }
      String name = row.substring(0, idx).trim();
      row = row.substring(idx + 1).trim();
      put(name, row);
    }
    Iterator<String> it = removeKeys.iterator();
    while (it.hasNext()) valueMap.remove(it.next());
  }

  public String toString() {
    return Descripter.makeDescription(valueMap);
  }

  /**
   * Returns a fresh map that is not tied to any instance.
   */
  public final static Map<String, Object> getSystemEnv() {
    HashMap<String, Object> map = new HashMap<String, Object>();
    copySystemProperty(map);
    return map;
  }

  /**
   * Environment names are lowercased and written first, then system properties under their own
   * keys. A system property therefore overwrites an environment variable with the same lowercased
   * name.
   */
  public final static void copySystemProperty(Map<String, Object> map) {
     Map<String, String> mapSystem = System.getenv();
     for (Entry<String, String> entry : mapSystem.entrySet())
       map.put(entry.getKey().toLowerCase(), entry.getValue());
     for (Entry<Object, Object> entry : System.getProperties().entrySet())
       map.put(entry.getKey().toString(), entry.getValue());
  }
}
