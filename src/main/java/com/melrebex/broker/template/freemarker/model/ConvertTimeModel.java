package com.melrebex.broker.template.freemarker.model;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.util.DateUtil;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.util.Map;

/**
 * ( &quot; time=string format=date from=number to=number&quot; )
 * 시간 문자열을 format 에 맞게 변환한다
 * from to 는 해당 문자열에서 잘라낸 다음 변환 처리 하도록 한다
 * 
 */

public final class ConvertTimeModel extends TemplateDelegateModel.Impl {
  @Override
  protected final void delegate(Environment env, Map<String, String> args) throws TemplateException {
    // 변환할 원본 time string
    String time = args.get("time");
    String from = args.get("from");
    String to = args.get("to");
    // Only failures from the final write are ignored; bad from or to values throw before that
    // point.
    String tobeTime = extractSource(time, from, to);
    String outformat = args.get("format");
    String appliedTime = DateUtil.getFormatDate(outformat, tobeTime);

    try {
      env.getOut().write(appliedTime);
    } catch (Throwable thw) {
      ExceptionGW.ignore(thw, "ConvertTimeModel.template.echo.error");
    }
  }

  /**
   * Cuts time by character index before formatting; from 2 and to 6 keep characters 2 to 5, four
   * in all.
   */
  private final String extractSource(String time, String from, String to) {
    if (from == null && to == null)
      return time;
    String retval;

    // Giving to without from fails, since from is always parsed.
    retval = to == null ? time.substring(Integer.parseInt(from)) : time.substring(Integer.parseInt(from), Integer.parseInt(to));
    return retval;
  }
}
