/*
 * Speaks a line-based MMS gateway protocol over a pair of streams, where each exchange is a BEGIN
 * command line, then KEY:value lines, then an END line. auth, ping, msgSend and msgReport build
 * their requests in the shared buffer, write them to out, and call receive, which parses the reply
 * from in into the caller's map and returns the command line. msgSend also sends a MIME multipart
 * body: contentsToStream builds each part, and HeadAppendOutputStream relays it so that every body
 * line goes out with an MDATA: prefix. setStream must be called before any exchange. Sending and
 * receiving reuse the same buffer and encoder, so the public exchanges are synchronized on the
 * instance.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.encode.AESEncryption;
import com.melrebex.broker.util.encode.BASE64EncodeOutputStream;
import com.melrebex.magent.AuthFailException;
import com.melrebex.magent.MelrebexException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.ProtocolInvalidException;
import com.melrebex.magent.config.MagentConfig;
import com.melrebex.magent.struct.MMSSendStruct.ContentInfo;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

public class MMSProtocolController {
  
  private final static MessageResource resource = MessageResource.getResource(MMSProtocolController.class);
  
  /**
   * Records a forced report for the struct's tran key with code 9002, the current local time as
   * yyyyMMddHHmmss, an empty fourth field and network ETC, passing useBuffer through to the report
   * buffer.
   */
  private final void setForceReport(MMSReportBuffer result, MMSSendStruct struct,boolean useBuffer) throws Exception {
    
    String key = struct.getTranPr();
    String code = "9002"; //강제 report 생성 코드
    long now = System.currentTimeMillis();
    // A new SimpleDateFormat is made on each call because instances of that class must not be
    // shared between threads.
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    String time = DateUtil.getFormatDate(df, now);
    String net  = "ETC";
    
    result.setReportLog(key,code, time,"",net, useBuffer);
  }
  
  private final static Logger logger_send = Logger.getLogger("mms_send"); 
  private final static Logger comm = Logger.getLogger("mms.comm.debug");
  
  /**
   * These are the field names as they appear on the wire, and ARRAY_STRING_INDEX lists them in
   * SHORT_IDX order.
   */
  public final static String STR_IDX_AUDCNT = "AUDCNT";
  public final static String STR_IDX_BCASTCNT = "BCASTCNT";
  public final static String STR_IDX_BCASTDATA = "BCASTDATA";
  public final static String STR_IDX_CODE = "CODE";
  public final static String STR_IDX_CONTENTCNT = "CONTENTCNT";
  public final static String STR_IDX_DESC = "DESC";
  public final static String STR_IDX_EXTEND = "EXTEND";
  public final static String STR_IDX_ID = "ID";
  public final static String STR_IDX_IMGCNT = "IMGCNT";
  public final static String STR_IDX_KEY = "KEY";
  /**
   * MDATA: keeps its colon because HeadAppendOutputStream writes ARRAY_MDATA as a complete line
   * prefix.
   */
  public final static String STR_IDX_MDATA = "MDATA:";
  public final static String STR_IDX_MPCNT = "MPCNT";
  public final static String STR_IDX_PASSWORD = "PASSWORD";
  public final static String STR_IDX_PKTFYN = "PKTFYN";
  public final static String STR_IDX_PLGTYN = "PLGTYN";
  public final static String STR_IDX_PSKTYN = "PSKTYN";
  public final static String STR_IDX_RECEIVER = "RECEIVER";
  public final static String STR_IDX_REPORT = "REPORT";
  public final static String STR_IDX_SENDER = "SENDER";
  public final static String STR_IDX_SUBJECT = "SUBJECT";
  public final static String STR_IDX_TEXTCNT = "TEXTCNT";
  public final static String STR_IDX_TIME = "TIME";
  public final static String STR_IDX_VERSION = "VERSION";
  public final static String STR_IDX_SENDERKEY = "SENDERKEY";
  public final static String STR_IDX_TMPLCD = "TMPLCD";
  
  /**
   * Each value is the field's position in BYTES_ARRAY and ARRAY_STRING_INDEX. send looks up the
   * name with BYTES_ARRAY.get(type), so these numbers, both list orders and INDEX_LENGTH must
   * change together.
   */
  public final static short SHORT_IDX_AUDCNT = 0;
  public final static short SHORT_IDX_BCASTCNT = 1;
  public final static short SHORT_IDX_BCASTDATA = 2;
  public final static short SHORT_IDX_CODE = 3;
  public final static short SHORT_IDX_CONTENTCNT = 4;
  public final static short SHORT_IDX_DESC = 5;
  public final static short SHORT_IDX_EXTEND = 6;
  public final static short SHORT_IDX_ID = 7;
  public final static short SHORT_IDX_IMGCNT = 8;
  public final static short SHORT_IDX_KEY = 9;
  public final static short SHORT_IDX_MDATA = 10;
  public final static short SHORT_IDX_MPCNT = 11;
  public final static short SHORT_IDX_PASSWORD = 12;
  public final static short SHORT_IDX_PKTFYN = 13;
  public final static short SHORT_IDX_PLGTYN = 14;
  public final static short SHORT_IDX_PSKTYN = 15;
  public final static short SHORT_IDX_RECEIVER = 16;
  public final static short SHORT_IDX_REPORT = 17;
  public final static short SHORT_IDX_SENDER = 18;
  public final static short SHORT_IDX_SUBJECT = 19;
  public final static short SHORT_IDX_TEXTCNT = 20;
  public final static short SHORT_IDX_TIME = 21;
  public final static short SHORT_IDX_VERSION = 22;
  public final static short SHORT_IDX_SENDER_KEY = 23;
  public final static short SHORT_IDX_TMPL_CD = 24;
  /**
   * This is the field count, 25, which is one past the highest index.
   */
  public final static int   INDEX_LENGTH = 25;
 
  
  /**
   * These are the field names encoded in the platform default charset, and send writes one before
   * each colon.
   */
  public final static byte[] ARRAY_AUDCNT = "AUDCNT".getBytes();
  public final static byte[] ARRAY_BCASTCNT = "BCASTCNT".getBytes();
  public final static byte[] ARRAY_BCASTDATA = "BCASTDATA".getBytes();
  public final static byte[] ARRAY_CODE = "CODE".getBytes();
  public final static byte[] ARRAY_CONTENTCNT = "CONTENTCNT".getBytes();
  public final static byte[] ARRAY_DESC = "DESC".getBytes();
  public final static byte[] ARRAY_EXTEND = "EXTEND".getBytes();
  public final static byte[] ARRAY_ID = "ID".getBytes();
  public final static byte[] ARRAY_IMGCNT = "IMGCNT".getBytes();
  public final static byte[] ARRAY_KEY = "KEY".getBytes();
  public final static byte[] ARRAY_MDATA = "MDATA:".getBytes();
  public final static byte[] ARRAY_MPCNT = "MPCNT".getBytes();
  public final static byte[] ARRAY_PASSWORD = "PASSWORD".getBytes();
  public final static byte[] ARRAY_PKTFYN = "PKTFYN".getBytes();
  public final static byte[] ARRAY_PLGTYN = "PLGTYN".getBytes();
  public final static byte[] ARRAY_PSKTYN = "PSKTYN".getBytes();
  public final static byte[] ARRAY_RECEIVER = "RECEIVER".getBytes();
  public final static byte[] ARRAY_REPORT = "REPORT".getBytes();
  public final static byte[] ARRAY_SENDER = "SENDER".getBytes();
  public final static byte[] ARRAY_SUBJECT = "SUBJECT".getBytes();
  public final static byte[] ARRAY_TEXTCNT = "TEXTCNT".getBytes();
  public final static byte[] ARRAY_TIME = "TIME".getBytes();
  public final static byte[] ARRAY_VERSION = "VERSION".getBytes();
  public final static byte[] ARRAY_SENDERKEY = "SENDERKEY".getBytes();
  public final static byte[] ARRAY_TMPLCD = "TMPLCD".getBytes();
  
  
  public final static String ARRAY_STRING_INDEX[] = { STR_IDX_AUDCNT , STR_IDX_BCASTCNT , STR_IDX_BCASTDATA , STR_IDX_CODE
    , STR_IDX_CONTENTCNT , STR_IDX_DESC , STR_IDX_EXTEND , STR_IDX_ID 
    , STR_IDX_IMGCNT , STR_IDX_KEY , STR_IDX_MDATA , STR_IDX_MPCNT 
    , STR_IDX_PASSWORD , STR_IDX_PKTFYN , STR_IDX_PLGTYN , STR_IDX_PSKTYN
    , STR_IDX_RECEIVER , STR_IDX_REPORT , STR_IDX_SENDER , STR_IDX_SUBJECT
    , STR_IDX_TEXTCNT , STR_IDX_TIME , STR_IDX_VERSION , STR_IDX_SENDERKEY
    , STR_IDX_TMPLCD
  };
  
  /**
   * This list is filled once at class load in SHORT_IDX order. Index 9 is KEY, so send(buffer,
   * SHORT_IDX_KEY, "A1") writes KEY:A1 followed by a newline.
   */
  public final static ArrayList<byte[]> BYTES_ARRAY = new ArrayList<byte[]>();
  static {
    BYTES_ARRAY.add(ARRAY_AUDCNT);//0
    BYTES_ARRAY.add(ARRAY_BCASTCNT);
    BYTES_ARRAY.add(ARRAY_BCASTDATA);
    BYTES_ARRAY.add(ARRAY_CODE);
    BYTES_ARRAY.add(ARRAY_CONTENTCNT);
    BYTES_ARRAY.add(ARRAY_DESC);
    BYTES_ARRAY.add(ARRAY_EXTEND);
    BYTES_ARRAY.add(ARRAY_ID);
    BYTES_ARRAY.add(ARRAY_IMGCNT);
    BYTES_ARRAY.add(ARRAY_KEY); //9
    BYTES_ARRAY.add(ARRAY_MDATA);
    BYTES_ARRAY.add(ARRAY_MPCNT);
    BYTES_ARRAY.add(ARRAY_PASSWORD);
    BYTES_ARRAY.add(ARRAY_PKTFYN);
    BYTES_ARRAY.add(ARRAY_PLGTYN);
    BYTES_ARRAY.add(ARRAY_PSKTYN);
    BYTES_ARRAY.add(ARRAY_RECEIVER); //16
    BYTES_ARRAY.add(ARRAY_REPORT);
    BYTES_ARRAY.add(ARRAY_SENDER);
    BYTES_ARRAY.add(ARRAY_SUBJECT);
    BYTES_ARRAY.add(ARRAY_TEXTCNT);
    BYTES_ARRAY.add(ARRAY_TIME);
    BYTES_ARRAY.add(ARRAY_VERSION);
    BYTES_ARRAY.add(ARRAY_SENDERKEY);
    BYTES_ARRAY.add(ARRAY_TMPLCD);
  }
  
  /**
   * Returns a new instance on every call, each with its own buffer, encoder and streams, so
   * instances share only the static tables.
   */
  public static final MMSProtocolController getInstance () {
    return new MMSProtocolController();
  }
  
  /**
   * Scratch space for every request builder and for receiveLine, which resets it at the start of
   * each line. Anything built here must be written out before the next receive.
   */
  final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  /**
   * The encoder writes its output into buffer, so the encrypted send overload and contentsToStream
   * work only when they write into this same buffer.
   */
  final BASE64EncodeOutputStream encode = BASE64EncodeOutputStream.getInstance(buffer,200);
  /**
   * in and out stay null until setStream is called, so any exchange before that fails with
   * NullPointerException.
   */
  InputStream in = null;
  OutputStream out = null;
  
  private MMSProtocolController() {
  }
  
  public final void setStream(InputStream inStream,OutputStream outStream ) {
    this.in = inStream;
    this.out = outStream;
  }
  
  /**
   * Sends BEGIN CONNECT with the ID, PASSWORD, REPORT and VERSION fields, then reads one reply
   * with redirectCount 0. It throws AuthFailException unless CODE is 100 (case ignored), putting
   * DESC, or "NO DESC", into the message.
   */
  public final synchronized void auth(AuthStruct auth,Map<String,String> map, boolean report) throws IOException {
    byte[] id = auth.getId();
    byte[] pass = auth.getPass();
    byte[] ver = auth.getVer();

    buffer.reset();
    buffer.write(MMS_LOGIN_COMMAND);
    send(buffer, SHORT_IDX_ID , id );
    send(buffer, SHORT_IDX_PASSWORD , pass );
    // REPORT is sent as 'N' when report is true and as 'Y' when it is false.
    send(buffer, SHORT_IDX_REPORT , (report ? 'N' : 'Y') );
    send(buffer, SHORT_IDX_VERSION , ver );
    buffer.write(MMS_COMMAND_END);
    if(DebugEchoEvent.isEnable())
      comm.debug(">>"+buffer.toString());
    buffer.writeTo(out);
    out.flush();
    // The map is cleared first so that only fields from this reply are checked.
    map.clear();
    receive( map,0,(long)0);

    String authCode = map.get(MMSProtocolController.STR_IDX_CODE);
    if(!authCode.equalsIgnoreCase("100")){
      String authDesc = map.get(MMSProtocolController.STR_IDX_DESC);
      throw new AuthFailException(resource.getBundle("auth.protocol.error",authCode,(authDesc==null?"NO DESC":authDesc)));
    }
  }

  /**
   * Sends the fixed PING request, which already ends with END, and reads one reply. With
   * redirectCount 0, a single end-of-stream read throws EOFException.
   */
  public final synchronized void ping (Map<String,String> map) throws IOException
  {    
    if(DebugEchoEvent.isEnable())
      comm.debug(">>"+new String(MMS_PING_COMMAND));
    out.write(MMS_PING_COMMAND);
    out.flush();
    map.clear();
    
    receive( map,0,(long)0);
    if(DebugEchoEvent.isEnable())
    {
      String key = map.get(MMSProtocolController.STR_IDX_KEY);
      comm.debug("receve key:"+key);
    }
  }
  
  /**
   * Sends one message as a header block of field lines ended by a blank line, then a MIME body
   * with MDATA:-prefixed lines, then END. It then reads the acknowledgement and logs its KEY, CODE
   * and DESC. The map is not cleared first, so entries from earlier calls stay unless the reply
   * overwrites them.
   */
  public final synchronized void msgSend(MMSSendStruct struct, Map<String,String> map, int redirectCount, long timeOut) throws Exception {
    buffer.reset();
    String tran_pr = struct.getTranPr();
    
    if(DebugEchoEvent.isEnable())
      comm.debug("send ready >> "+tran_pr);
    
    ArrayList<ContentInfo> contents = struct.getContents();
    long startTime = System.currentTimeMillis();
    
    //setting enctypt mode
    boolean bAESEncryption = MagentConfig.getProperty("mms.encryptType", "false").equalsIgnoreCase("aes_base64");
    
    //send !!
    buffer.write(MMS_SEND_COMMAND);
    send(buffer, SHORT_IDX_KEY      ,struct.getTranPr());
    send(buffer, SHORT_IDX_EXTEND   ,struct.getExtend());
    send(buffer, SHORT_IDX_SUBJECT  ,struct.getSubject());

    //겸용 번호(마말) 전달하는 방법이 없어서... 12자로 자름...
    String tmpPhone = struct.getPhone();
    // tmpCallback starts as the filtered callback. If the filtered form is longer than 12
    // characters, it is replaced by the first 12 characters of the unfiltered callback. The
    // receiver is simply cut to 12 characters.
    String tmpCallback = PhoneNumber.filter(struct.getCallback());
    if(struct.getPhone().length() > 12) {
      tmpPhone = struct.getPhone().substring(0, 12);
    }
    if(PhoneNumber.filter(struct.getCallback()).length() > 12) {
      tmpCallback = struct.getCallback().substring(0, 12);
    }
    
    // Encryption is on only when mms.encryptType equals aes_base64, case ignored. In that case
    // receiver and sender are AES-encrypted and then base64-encoded; otherwise encode is null and
    // the values are written as plain text.
    send(buffer, SHORT_IDX_RECEIVER ,tmpPhone, (bAESEncryption?encode:null) );
    send(buffer, SHORT_IDX_SENDER   ,tmpCallback, (bAESEncryption?encode:null) );
    
    send(buffer, SHORT_IDX_CONTENTCNT   ,String.valueOf(contents.size()));
    send(buffer, SHORT_IDX_PSKTYN   ,(struct.isSkt()?"Y":"N"));
    send(buffer, SHORT_IDX_PKTFYN   ,(struct.isKtf()?"Y":"N"));
    send(buffer, SHORT_IDX_PLGTYN   ,(struct.isLgt()?"Y":"N"));
    send(buffer, SHORT_IDX_TEXTCNT  ,String.valueOf(struct.getTextCnt()));
    send(buffer, SHORT_IDX_IMGCNT   ,String.valueOf(struct.getImgCnt()));
    send(buffer, SHORT_IDX_AUDCNT   ,String.valueOf(struct.getAudCnt()));
    send(buffer, SHORT_IDX_MPCNT    ,String.valueOf(struct.getMpCnt()));
    // The broadcast count is always sent as 0.
    send(buffer, SHORT_IDX_BCASTCNT ,String.valueOf(0));
    
    send(buffer, SHORT_IDX_SENDER_KEY   ,String.valueOf(struct.getSenderKey()));
    send(buffer, SHORT_IDX_TMPL_CD   ,String.valueOf(struct.getTmplCd()));
    
    // This extra newline leaves a blank line, which closes the header block.
    buffer.write(Constant.NEW_LINE_BYTES);
    
    logger_send.info("send key["+tran_pr+"] dstadr[] callback[] callbackUrl[false]");
    // The header block is written straight to out, not through hos, so its lines carry no MDATA:
    // prefix.
    buffer.writeTo(out); 
    out.flush();

    buffer.reset();
    // BODY_START stays in buffer and goes out with the first part, or with the closing boundary
    // when there are no contents.
    buffer.write(BODY_START);

    for(int i=0;i<contents.size() ;i++ ){
      ContentInfo info = contents.get(i);

      MMSProtocolController.contentsToStream(info, buffer,encode,bAESEncryption);
      // reset makes the first byte of this part start a new MDATA: line.
      hos.reset();
      // Each CR, LF or CRLF in buffer turns into one newline on out, and every line begins with
      // MDATA:.
      buffer.writeTo(hos);
      out.flush();
      if(DebugEchoEvent.isEnable())
        comm.debug(">HEAD>"+buffer.toString());        
      buffer.reset();//헤더 정리
    }
    // The closing delimiter is the part boundary followed by --, which ends the multipart body.
    buffer.write(BOUNDARY);
    buffer.write(BOUNDARY_APPEND);
    buffer.write(Constant.NEW_LINE_BYTES);
    hos.reset();
    buffer.writeTo(hos);
    if(DebugEchoEvent.isEnable())
      comm.debug(">HEAD>"+buffer.toString());        
    buffer.reset();//헤더 정리

    // The newline after the last body line and the END line go straight to out, which closes the
    // command.
    out.write(Constant.NEW_LINE_BYTES);
    out.write(MMS_COMMAND_END);
    out.flush();
    // Both delays are measured from startTime, so dlyReceive includes the send time. For example,
    // a 40 ms send followed by a 60 ms wait logs 40 and 100.
    String dlySend = String.valueOf( (System.currentTimeMillis() - startTime) );
    if(DebugEchoEvent.isEnable()) {
      comm.debug(">>"+new String(MMS_COMMAND_END));
      comm.debug("send complete >> "+tran_pr+"/"+dlySend);
    }

    // Each reply line may hit end of stream up to redirectCount times, sleeping timeOut ms after
    // each, before EOFException is thrown.
    receive(map,redirectCount,timeOut);
    String dlyReceive = String.valueOf( (System.currentTimeMillis() - startTime) );
    
    MMSReportBuffer result = BufferManager.getInstance().getMmsReportBuffer();
    boolean useBuffer = MagentConfig.getProperty("mms.send.use.buffer", "true").equalsIgnoreCase("true")?true:false;
    String key = StringUtils.trim(map.get("KEY"));
    String code = StringUtils.trim(map.get("CODE"));
    String desc = StringUtils.trim(map.get("DESC"));
    logger_send.info(resource.getBundle("msg.send.ack", tran_pr, key, code, desc, dlySend, dlyReceive));
  }
  
  /**
   * Reads one incoming command and answers it. BEGIN REPORT gets an ACK that echoes its KEY with
   * CODE 100, and the method returns true, leaving the report fields in map. BEGIN PING gets a
   * PONG that echoes its KEY, and the method returns false. Any other command throws
   * ProtocolInvalidException.
   */
  public synchronized boolean msgReport(MMSReportBuffer result ,Map<String,String> map, int redirectCount, long timeOut) throws Exception {

    map.clear();
    String command = receive(map,redirectCount,timeOut);

    if( command.equalsIgnoreCase("BEGIN REPORT")) {
      String key = map.get(MMSProtocolController.STR_IDX_KEY);

      buffer.reset();
      buffer.write(MMS_ACK_COMMAND);
      // If the report carried no KEY line, key is null and send writes an empty KEY: line.
      send(buffer, SHORT_IDX_KEY,key);
      // MMS_REPORT_ACK_END already holds both the CODE:100 line and END.
      buffer.write(MMS_REPORT_ACK_END);

      if(DebugEchoEvent.isEnable())
        comm.debug(">>"+buffer.toString());
      buffer.writeTo(out);
      out.flush();
      
      return true;

    }else if (command.equalsIgnoreCase("BEGIN PING")){

      String key = map.get(MMSProtocolController.STR_IDX_KEY);

      buffer.reset();
      buffer.write(MMS_PONG_COMMAND);
      send(buffer, SHORT_IDX_KEY,key);
      buffer.write(MMS_COMMAND_END);
      if(DebugEchoEvent.isEnable())
        comm.debug(">>"+buffer.toString());
      buffer.writeTo(out);
      out.flush();
      
      return false;
    }else{
      throw new ProtocolInvalidException(resource.getBundle("invalid.report.command",command));
    }
  }
  
  /**
   * These framing constants use the platform default charset, and every command line ends with
   * CRLF.
   */
  public static final byte[] MMS_LOGIN_COMMAND = "BEGIN CONNECT\r\n".getBytes();
  public static final byte[] MMS_SEND_COMMAND = "BEGIN MMSSEND\r\n".getBytes();
  public static final byte[] MMS_PING_COMMAND = "BEGIN PING\r\nKEY:PING REQ\r\nEND\r\n".getBytes();
  public static final byte[] MMS_PONG_COMMAND = "BEGIN PONG\r\n".getBytes();
  public static final byte[] MMS_ACK_COMMAND = "BEGIN ACK\r\n".getBytes();
  public static final byte[] MMS_REPORT_ACK_END = "CODE:100\r\nEND\r\n".getBytes();
  public static final byte[] MMS_COMMAND_END = "END\r\n".getBytes();
  /**
   * The boundary declared here is BOUNDARY without its two leading dashes, because MIME delimiter
   * lines are "--" followed by the boundary.
   */
  public static final byte[] BODY_START = "MIME-Version: 1.0\r\nContent-Type: multipart/mixed;boundary=\"----=_NextPart_000_0049_01C851E9.827BA430\"\r\n\r\n".getBytes();
  public static final byte[] BOUNDARY = "------=_NextPart_000_0049_01C851E9.827BA430".getBytes();
  public static final byte[] BOUNDARY_APPEND = "--".getBytes();
  public static final byte[] MDATA = "BEGIN PONG".getBytes();
  
  public static final byte[] CONTENT_ENCODING = "Content-Transfer-Encoding: base64\r\n".getBytes();
  public static final byte[] CONTENT_ENCODING_AES = "Content-Transfer-Encoding: aes_base64\r\n".getBytes();
  public static final byte[] CONTENT_SVC = "Content-Svc: ".getBytes();
  public static final byte[] CONTENT_SEQ = "Content-Seq: ".getBytes();

  /**
   * Appends one MIME part to buffer: a boundary line, a content-type header chosen by type, the
   * transfer-encoding header, Content-Svc chosen by carrier, and Content-Seq ending in ';'. These
   * are followed by a blank line, the body encoded through encode, and two newlines. encode must
   * wrap this same buffer, because the body reaches buffer only through the encoder. A type or svc
   * outside 0-3 throws MelrebexException before any body is written.
   */
  static final void contentsToStream(ContentInfo info, ByteArrayOutputStream buffer , BASE64EncodeOutputStream encode, boolean bAESEncryption) throws Exception
  {
    buffer.write(BOUNDARY);
    buffer.write(Constant.NEW_LINE_BYTES);
    
    switch (info.getType()) {
    case 0: // text
      buffer.write(MimeTypeConfig.TXT_ARRAYS);
      break;

    case 1: // image
      buffer.write(MimeTypeConfig.IMG_HEADER_ARRAYS);
      // For media types, the content name sits between the header array and the tail array.
      buffer.write(MagentConfig.getBytes(info.getContentName()));
      buffer.write(MimeTypeConfig.IMG_TAIL_ARRAYS);
      break;

    case 2: // audio
      buffer.write(MimeTypeConfig.SND_HEADER_ARRAYS);
      buffer.write(MagentConfig.getBytes(info.getContentName()));
      buffer.write(MimeTypeConfig.SND_TAIL_ARRAYS);
      break;
      
    case 3: // multimedia
      buffer.write(MimeTypeConfig.MP_HEADER_ARRAYS);
      buffer.write(MagentConfig.getBytes(info.getContentName()));
      buffer.write(MimeTypeConfig.MP_TAIL_ARRAYS);
      break;
    
    default:
      throw new MelrebexException(resource.getBundle("unknown.content.type",String.valueOf(info.getType())));
    }
    
    //AES 확장 암호  처리
    buffer.write( (bAESEncryption?CONTENT_ENCODING_AES:CONTENT_ENCODING) );

    buffer.write(CONTENT_SVC);
    switch (info.getSvc()) {
    case 0: // all carriers
      buffer.write(MimeTypeConfig.ALL_ARRAYS);
      break;

    case 1:
      buffer.write(MimeTypeConfig.SKT_ARRAYS);
      break;

    case 2:
      buffer.write(MimeTypeConfig.KTF_ARRAYS);
      break;
      
    case 3:
      buffer.write(MimeTypeConfig.LGT_ARRAYS);
      break;

    default:
      throw new MelrebexException(resource.getBundle("unknown.svc.type",String.valueOf(info.getSvc())));
    }
    buffer.write(CONTENT_SEQ);
    buffer.write(info.getContentSeq().getBytes());
    buffer.write(';');
    buffer.write(Constant.NEW_LINE_BYTES);

    buffer.write(Constant.NEW_LINE_BYTES);
    buffer.flush(); 

    //reset Base 64 Encoder
    encode.reset();

    // For text with no file, the content name is itself the message text. With encryption on, that
    // text, or the file read in Constant.FILE_ENCODING, is AES-encrypted first. Media parts are
    // never encrypted: the file is streamed through the encoder, or the name's bytes are used when
    // there is no file.
    switch(info.getType()) {
    case 0:
      if(info.getContentFile() == null) {
            if(bAESEncryption) {
                AESEncryption encrypt = new AESEncryption();
                byte[] encodeBytes = encrypt.encrypt(info.getContentName());
                encode.write(encodeBytes);
            } else {
                encode.write(MagentConfig.getBytes(info.getContentName()));
            }
      } else if(bAESEncryption) {
        AESEncryption encrypt = new AESEncryption();
        encode.write(encrypt.encrypt(IOUtil.readFile(info.getContentFile(), Constant.FILE_ENCODING)));
      } else {
        IOUtil.transferFileToStream(info.getContentFile(),encode);      
      }
      break;
      
    case 1:
    case 2:
    case 3:
      if(info.getContentFile() == null) {
        encode.write(MagentConfig.getBytes(info.getContentName()));
        
      } else {
          IOUtil.transferFileToStream(info.getContentFile(),encode);
      }
      break;
    default:
      throw new MelrebexException(resource.getBundle("unknown.content.type",String.valueOf(info.getType())));
    }
    
    // flush pushes the encoder's pending output into buffer, so the body is complete before the
    // trailing newlines are added.
    encode.flush();
    
    buffer.write(Constant.NEW_LINE_BYTES);
    buffer.write(Constant.NEW_LINE_BYTES);
  }

  /**
   * Writes one NAME:value line. A null value leaves the value empty, so SHORT_IDX_SUBJECT with
   * null gives "SUBJECT:" and a newline. type must be a valid index into BYTES_ARRAY.
   */
  static final void send(OutputStream out, int type, String value) throws IOException {
    out.write(BYTES_ARRAY.get(type)); //type
    out.write(':');                 //:
    
    if(value != null)
      out.write(MagentConfig.getBytes(value)); //value
    
    out.write(Constant.NEW_LINE_BYTES); //N
  }
  
  /**
   * When encode is given, the value is AES-encrypted and base64-encoded through encode instead of
   * being written to out. It lands between the colon and the newline only when out is the buffer
   * that encode wraps, as it is in msgSend.
   */
  static final void send(OutputStream out, int type, String value, BASE64EncodeOutputStream encode) throws Exception {
    out.write(BYTES_ARRAY.get(type)); //type
    out.write(':');                 //:
    
    if(value != null) {
    	if(encode != null) {
            AESEncryption encrypt = new AESEncryption();
            byte[] encodeBytes = encrypt.encrypt(value);
            encode.reset();
            encode.write(encodeBytes);
            encode.flush();
    	} else {
            out.write(MagentConfig.getBytes(value)); //value
    	}
    }
    
    out.write(Constant.NEW_LINE_BYTES); //N
  }
  
  /**
   * This overload writes the raw bytes unchanged; auth uses it for the credentials.
   */
  static final void send(OutputStream out, int type, byte[] value) throws IOException {
    out.write(BYTES_ARRAY.get(type)); //type
    out.write(':');                 //:
    
    if(value != null)
      out.write(value); //value
    
    out.write(Constant.NEW_LINE_BYTES); //N
  }
  
  /**
   * OutputStream.write keeps only the low 8 bits of the char.
   */
  static final void send(OutputStream out, int type, char value) throws IOException {
    out.write(BYTES_ARRAY.get(type)); //type
    out.write(':');                 //:
    out.write(value);
    out.write(Constant.NEW_LINE_BYTES); //N
  }

  // Writes each body line to the connection prefixed with "MDATA:", normalizing line ends to CRLF
  protected class HeadAppendOutputStream extends OutputStream {
    /**
     * append is true when the next byte starts a new line and needs the MDATA: prefix. lastb holds
     * the previous byte, so an LF right after a CR does not count as a second line break.
     */
    boolean append = true;
    int lastb;
    
    @Override
    public void write(int i) throws IOException {
      if(append) {
        out.write(ARRAY_MDATA);
        append = false;
      }
      if(i == 13){
        writeln();
      } else if(i == 10){ 
        if(lastb != 13)
          writeln();
      } else 
        out.write(i);
      lastb = i;
    }
    
    /**
     * Forces the next byte to open a new MDATA: line. lastb is left unchanged.
     */
    final void reset() {
      append = true;
    }
    
    /**
     * out is flushed after every line.
     */
    public void writeln() throws IOException {
      out.write(Constant.NEW_LINE_BYTES);
      out.flush();
      append = true;
    }
  }
  
  /**
   * One relay is shared by all parts of every message.
   */
  final HeadAppendOutputStream hos = new HeadAppendOutputStream();

  /**
   * Reads one reply. The first line must contain no colon and becomes the command. KEY:value lines
   * then fill map until the next colon-free line, which must be END (case ignored), or
   * ProtocolInvalidException is thrown. A first line that contains a colon is also rejected.
   */
  final String receive(Map map, int redirectCount, long timeOut) throws IOException {
    String mmsCommand = null;
    String mmsCommandEnd = null;
    
    try {
      
        mmsCommand = receiveLine(map,redirectCount,timeOut);
        if(mmsCommand == null)
        	throw new ProtocolInvalidException(resource.getBundle("receive.first.line.invalid",map.toString()));
        
        while((mmsCommandEnd = receiveLine(map,redirectCount,timeOut)) == null){
          if(DebugEchoEvent.isEnable())
            comm.debug(resource.getBundle("receve.code",map.toString()));
        }
        
        if(mmsCommandEnd.equalsIgnoreCase("END")) {
          return mmsCommand;
        }
    }catch(IOException e){
      if(DebugEchoEvent.isEnable())
        comm.debug("receve error:"+e.toString());
      throw e;
    }
    throw new ProtocolInvalidException(resource.getBundle("receive.last.line.invalid",mmsCommandEnd,map.toString()));
  }
  
  /**
   * Reads one line byte by byte into buffer and drops every CR. The text before a colon becomes
   * the key, and at LF the rest is stored trimmed under the trimmed key, returning null. A line
   * without a colon is returned whole as the command text.
   */
  final String receiveLine (Map map, int redirectCount, long timeOut) throws IOException {
    
      String key = null;
      String value = null;
    
      buffer.reset();
      int i;
      while(true){
          
        i = in.read();
        switch(i) {
        case '\r':
          continue;
        case '\n':
          value = buffer.toString();
          if(DebugEchoEvent.isEnable())
            comm.debug("<<"+value);        
          if(key == null){
            
          return value;
          }
          map.put(key.trim(), value.trim());
          
          return null;
        // redirectCount is local to this line. With 2, the first two -1 reads each sleep timeOut
        // ms and try again, and the third throws EOFException; with 0, the first -1 throws.
        case -1:
              redirectCount--;
              if(redirectCount < 0 ){
                  throw new EOFException("not complete:["+(key==null?"no key":key)+"]"+buffer.toString());
              }
              try{
                  Thread.sleep(timeOut);
              }catch(InterruptedException e){
              }
              break;
          case ':':
              key = buffer.toString();
              if(DebugEchoEvent.isEnable())
                  comm.debug("<<"+key);
              buffer.reset();
              break;
          default:
              buffer.write(i);
        }
      }
  }
}
