// Stand-in for the JPIC SDK's cached document (the host program's SDK, which can't be had here):
// an XML document and the time it was stored.
package JPICSDK;

import java.util.Calendar;

import org.w3c.dom.Document;

public class JpicDocument
{
	private Calendar time_;
	private Document document_;
	
	/** 지금 시각을 기록 */
	public void timeSet() { time_ = Calendar.getInstance(); }
	
	public Calendar timeGet() { return time_; }
	
	public void DocumentSet(Document document) { document_ = document; }
	
	public Document DocumentGet() { return document_; }
}
