/*
 * Holds one MMS send request: header fields read from a main selector row, plus a list of content
 * parts, each of which is either a text body or a file on disk. setMainInfo resets the struct,
 * copies the header columns and adds the message text as the first part. setContentsInfo then
 * appends one part per row of a content selector, and initialize counts the parts by media type
 * and records which carriers they target. ContentInfo checks each file as its row is read, so a
 * missing or unreadable file fails the request before it is queued.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.util.ISelector;
import com.melrebex.magent.MelrebexException;

import java.io.File;
import java.util.ArrayList;

public final class MMSSendStruct
{
	/**
	 * These start as empty strings, so the getters return "" until a value is set.
	 */
	String tran_pr = "";
	String tran_callback = "";
	String tran_phone = "";
	String tran_subject = "";
	String ad_flag="";
	String wide="";
	String tran_msg = "";
	String tran_type = "";
	String tran_sender_key = "";
	String tran_tmpl_cd = "";
	String tran_button = "";
	String tran_img_link = "";
	String tran_user_key = "";
	String tran_msg_grp_cd = "";
	String ttlDate = "";
	String tran_date = "";
	String extend="";
	String replaceType = "";
	
	
	/**
	 * Ordered list of parts; the text body, when present, sits at index 0.
	 */
	ArrayList<ContentInfo> contents = new ArrayList<ContentInfo>();
	
	/**
	 * initialize sets each flag when any part carries that carrier's service code.
	 */
	boolean skt = false;
	boolean ktf = false;
	boolean lgt = false;
	
	/**
	 * Part counts per media type, filled by initialize.
	 */
	int textCnt = 0;
	int imgCnt= 0;
	int audCnt = 0;
	int mpCnt = 0;
	
	/**
	 * setMainInfo calls this so that a reused struct starts with no parts, no carrier flags and
	 * zero counts.
	 */
	protected void clear()
	{
		tran_pr = "";
		tran_callback = "";
		tran_subject = "";
		tran_msg = "";
		tran_type = "";
		ttlDate = "";
		replaceType ="";
		extend = "";
		tran_button = "";
		ad_flag="";
		wide="";
		skt = false;
		ktf = false;
		lgt = false;
		textCnt = 0;
		imgCnt = 0;
		audCnt = 0;
		mpCnt = 0;
		contents.clear();
	}
	
	protected void setMainInfo(ISelector main)
	{
		clear();
		tran_pr = main.getParameter("TRAN_PR");
		extend = main.getParameter("TRAN_ID");
		tran_callback = main.getParameter("TRAN_CALLBACK");
		tran_phone = main.getParameter("TRAN_PHONE");
		tran_subject = main.getParameter("TRAN_SUBJECT");
		tran_msg = main.getParameter("TRAN_MSG");
		ttlDate = main.getParameter("TTL");
		tran_type = main.getParameter("TRAN_TYPE");
		tran_date = main.getParameter("TRAN_DATE");
		
		
		tran_sender_key  = main.getParameter("TRAN_SENDER_KEY");
		tran_user_key  = main.getParameter("TRAN_USER_KEY");
		tran_msg_grp_cd  = main.getParameter("TRAN_MSG_GRP_CD");
	
		tran_img_link  = main.getParameter("TRAN_IMG_LINK");
		replaceType = main.getParameter("TRAN_REPLACE_TYPE");
		tran_button = main.getParameter("TRAN_BUTTON");
		ad_flag= main.getParameter("AD_FLAG");
		wide= main.getParameter("WIDE");
		
		// Only a non-empty message becomes a text part; the String constructor gives it type
		// TXT_TYPE and service ALL_SVC.
		if(tran_msg.length() > 0)
		{
			contents.add(new ContentInfo(tran_msg));
		}
		
	}
	
	/**
	 * Opens the selector and walks every row. A failed ContentInfo check throws MelrebexException
	 * and stops the loop, leaving the parts read so far in the list.
	 */
	protected void setContentsInfo(ISelector content) throws Exception
	{
		content.open();
		while(content.next())
		{
			contents.add(new ContentInfo(content));
		}
	}
	
	/**
	 * Counts accumulate rather than reset, so a second call without clear adds to them again. For
	 * example, one text part and two image parts with services ALL, SKT and SKT give textCnt 1,
	 * imgCnt 2, skt true, and ktf and lgt false.
	 */
	protected void initialize()
	{
		for(ContentInfo info : contents)
		{
			switch(info.getType())
			{
			case MimeTypeConfig.TXT_TYPE:
				textCnt++;
				break;
			case MimeTypeConfig.IMG_TYPE:
				imgCnt++;
				break;
			case MimeTypeConfig.SND_TYPE:
				audCnt++;
				break;
			case MimeTypeConfig.MP_TYPE:
				mpCnt++;
				break;
				// Service ALL_SVC (0) sets no carrier flag.
				default:
					/*nop*/
			}
			
			switch(info.getSvc())
			{
			case MimeTypeConfig.SKT_SVC:
				skt = true;
				break;
			case MimeTypeConfig.KTF_SVC:
				ktf = true;
				break;
			case MimeTypeConfig.LGT_SVC:
				lgt = true;
				break;
				default:
					/*nop*/
			}
		}
	}
	
	/**
	 * One content part. A part built from a selector row points to a file that has been checked
	 * and is readable, while a part built from the message text holds the text itself and no file.
	 */
	static class ContentInfo
	{
		final String contentType;
		final String orgContent;
		final String contentName;
		final String contentSvc;
		final String contentSeq;
		final File contentFile;
		final int type;
		final int svc;
		
		ContentInfo(ISelector main)
		{
			contentType = main.getParameter("CONTENT_TYPE");
			
			orgContent = main.getParameter("CONTENT_NAME");
			
			contentSvc = main.getParameter("CONTENT_SVC");
			
			contentSeq = main.getParameter("CONTENT_SEQ");
			
			// Unknown content types map to -1 and are rejected below; unknown or missing services
			// map to 0, the ALL service.
			type = MimeTypeConfig.getInstance().getCode(contentType);
			
			svc = MimeTypeConfig.getInstance().getSvc(contentSvc);
			
			// Backslashes also count as separators: "C:\img\a.jpg" gives a last index of 6 and the
			// name "a.jpg". A path whose only separator is at index 0, such as "/a.jpg", keeps the
			// whole string as its name.
			int index = orgContent.replace('\\', '/').lastIndexOf('/');
			
			contentName = (index > 0 ? orgContent.substring(index + 1)
					: orgContent);
			
			contentFile = new File(orgContent);
			
			// The checks run in order: the file exists, is not a directory, is readable, and has a
			// known type; the first one that fails throws.
			if(!contentFile.exists())
			{
				throw new MelrebexException("content file dose not exists >> " + orgContent);
			}
			
			if(contentFile.isDirectory())
			{
				throw new MelrebexException("content file is directory >> " + orgContent);
			}
			
			if(!contentFile.canRead())
			{
				throw new MelrebexException("content file is unreadable >> " + orgContent);
			}
			
			if(type < 0)
			{
				throw new MelrebexException("unknown content type:" + contentType);
			}
		}
		
		ContentInfo(String msg)
		{
			contentType = "TXT";
			contentName = msg;
			orgContent = msg;
			contentSvc = "ALL";
			contentSeq = "0";
			// Type 0 and service 0 are TXT_TYPE and ALL_SVC; contentName and orgContent both hold
			// the message text.
			type = 0;
			svc = 0 ;
			contentFile = null;
		}
		
		public final String getContentType()
		{
			return contentType;
		}
		
		public final String getContentName()
		{
			return contentName;
		}
		
		public final String getContentSvc()
		{
			return contentSvc;
		}
		
		public final int getType()
		{
			return type;
		}
		
		public final int getSvc()
		{
			return svc;
		}

		public final String getOrgContent()
		{
			return orgContent;
		}

		public final File getContentFile()
		{
			return contentFile;
		}
		public final String getContentSeq() {
			return contentSeq;
		}
	}
	
	public final String getTranPr()
	{
		return tran_pr;
	}

	
	public final String getCallback()
	{
		return tran_callback;
	}

	
	public final void setCallBack(String tran_callback)
	{
		this.tran_callback = tran_callback;
	}

	
	public final String getPhone()
	{
		return tran_phone;
	}

	
	public final void setPhone(String tran_phone)
	{
		this.tran_phone = tran_phone;
	}

	
	public final String getSubject()
	{
		return tran_subject;
	}

	
	public final void setSubject(String tran_subject)
	{
		this.tran_subject = tran_subject;
	}

	
	public final String getMessage()
	{
		return tran_msg;
	}

	
	public final void setMessage(String tran_msg)
	{
		this.tran_msg = tran_msg;
	}
	
	public final String getType()
	{
		return tran_type;
	}

	
	public final void setType(String tran_type)
	{
		this.tran_type = tran_type;
	}

	
	public final String getSenderKey()
	{
		return tran_sender_key;
	}


	public final void setSenderKey(String tran_sender_key)
	{
		this.tran_sender_key = tran_sender_key;
	}


	public final String getTmplCd()
	{
		return tran_tmpl_cd;
	}


	public final void setTmplCd(String tran_tmpl_cd)
	{
		this.tran_tmpl_cd = tran_tmpl_cd;
	}


	public final String getImgLink()
	{
		return tran_img_link;
	}


	public final void setImgLink(String tran_img_link)
	{
		this.tran_img_link = tran_img_link;
	}


	public final String getUserKey()
	{
		return tran_user_key;
	}


	public final void setUserKey(String tran_user_key)
	{
		this.tran_user_key = tran_user_key;
	}


	public final String getMsgGrpCd()
	{
		return tran_msg_grp_cd;
	}


	public final void setMsgGrpCd(String tran_msg_grp_cd)
	{
		this.tran_msg_grp_cd = tran_msg_grp_cd;
	}


	public final ArrayList<ContentInfo> getContents()
	{
		return contents;
	}

	
	public final boolean isSkt()
	{
		return skt;
	}

	
	public final boolean isKtf()
	{
		return ktf;
	}

	
	public final boolean isLgt()
	{
		return lgt;
	}

	
	public final int getTextCnt()
	{
		return textCnt;
	}

	
	public final int getImgCnt()
	{
		return imgCnt;
	}

	
	public final int getAudCnt()
	{
		return audCnt;
	}

	
	public final int getMpCnt()
	{
		return mpCnt;
	}

	
	public final String getTtlDate()
	{
		return ttlDate;
	}

	
	public final String getTranDate()
	{
		return tran_date;
	}

	
	public final void setTranDate(String tran_date)
	{
		this.tran_date = tran_date;
	}

	
	public final String getExtend()
	{
		return extend;
	}

	
	public final void setExtend(String extend)
	{
		this.extend = extend;
	}

	public final String getButton()
	{
		return tran_button;
	}

	
	public final void setButton(String tran_button)
	{
		this.tran_button = tran_button;
	}
	
	public final String getAdflag()
	{
		return ad_flag;
	}

	public final void setAdFlag(String adflag)
	{
		this.ad_flag = adflag;
	}
	
	
	
	public final String getWide()
	{
		return wide;
	}
	public final void setWide(String wide)
	{
		this.wide = wide;
	}

	public final String getReplaceType()
	{
		return replaceType;
	}
	
	
	
}
