package com.evlerex.android.download;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each <notice> start tag creates a Sequence and adds it to the list at once. Child element text
 * is then set on that Sequence, matched case-insensitively by local name. The list goes to the
 * listener at endDocument, even if it is empty.
 */
public class NoticeXmlHandler extends DefaultHandler {
	private final UpdateManager listener;
	private List<Sequence> list;
	private Sequence curr = null;
	private StringBuilder text;

	public NoticeXmlHandler(UpdateManager listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void characters(char ch[], int start, int length) {
		for (int i = start; i < start + length; i++) {
			text.append(ch[i]);
		}
	}

	@Override
	public void endDocument() {
		if(listener != null) listener.setUpdates(list);
	}

	@Override
	public void endElement(String namespaceURI, String pstr, String p2)
	{
		// Elements before the first notice are ignored. curr is never reset, so matching elements
		// after a notice closes still go to the last notice.
		if(curr != null) {
			if(pstr.equalsIgnoreCase("seq")) {
				curr.setSeq(text.toString().trim());
			}
			else if (pstr.equalsIgnoreCase("type")) {
				curr.setRank(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("title")) {
				curr.setAddress(text.toString().trim());
			}
			else if (pstr.equalsIgnoreCase("content")) {
				// The two-character sequence backslash-n becomes a real newline.
				String sContent = text.toString().trim().replace("\\n", "\n");
				curr.setCode(sContent);
			}
			else if(pstr.equalsIgnoreCase("body")) {
				String sContent = text.toString().trim().replace("\\n", "\n");
				curr.setKey(sContent);
			}
			else if(pstr.equalsIgnoreCase("linkURL")) {
				curr.setCategory(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("download")) {
				curr.setSubtitle(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("updateVersion")) {
				curr.setLevel(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("updateVersionName")) {
				curr.setNote(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("osVersion")) {
				curr.setImageUrl(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("appVersion")) {
				curr.setThumbUrl(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("expsStartDate")) {
				curr.setHost(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("expsEndDate")) {
				curr.setRegion(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("expsStartTime")) {
				curr.setCity(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("expsEndTime")) {
				curr.setPhone(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("closedOPT")) {
				curr.setLabel(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("provide")) {
				curr.setStation(text.toString().trim());
			}
			else if(pstr.equalsIgnoreCase("required")) {
				curr.setOwner(text.toString().trim());
			}
		}
		// Cleared at every end tag, so each leaf element sees only text gathered since the
		// previous end tag. Surrounding whitespace is removed by trim.
		text.setLength(0);
	}

	@Override
	public void startDocument() {
		// Buffers are recreated on each document, so a reused handler starts empty.
		text = new StringBuilder();
		list = new ArrayList<Sequence>();
	}

	@Override
	public void startElement(String namespaceURI, String pstr, String element, Attributes attr)
			throws SAXException {
		super.startElement(namespaceURI, pstr, element, attr);
		if(pstr.equalsIgnoreCase("notice")) {
			curr = new Sequence();
			list.add(curr);
		}
	}
}
