// Stand-in for the JPIC SDK's owner contract (the host program's SDK, which can't be had here):
// the host receives each driver's answer through it.
package JPICSDK;

import org.w3c.dom.Document;

public interface PrineTroOwnerInterface
{
	/** 요청한 uri 의 결과 문서, 실패하면 null */
	void onResponse(String uri, Document doc);
}
