package PrineTro;

import JPICSDK.JpicDocument;
import JPICSDK.PrineTroInterface;
import JPICSDK.PrineTroOwnerInterface;
import JPICSDK.JpicXmlDocMaker;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.tidy.Tidy;

/**
 * URI 요청의 경우 '공연목록'은 '키워드', '지역'만을 제공하며 '세부사항', '항목', 
 * '그 외 지역에 대한 공연목록' URI 와 공연목록 리스트 및 검색 옵션을 제공한다.
 */
public class PerformanceShowDriver implements PrineTroInterface, Runnable
{
	private Thread thread_;
	private JpicXmlDocMaker jpicXmlDocMaker_;
	private PrineTroOwnerInterface owner_;
	
	private String uri_;
	private String convertUri_;
	
	/** URI 타입 */
	private int type_;
	
	private PerformanceShowDriverInfo info = new PerformanceShowDriverInfo();
	
	private String option_;
	
	/** 캐싱 사용 여부 */
	private boolean isCachingOn_;
	
	/** 캐싱된 uri 와 doc 을 가진 Map 변수 */
	private Map<String, JpicDocument> cachedUriAndDocMap_; 
	
	/** 캐싱 가능한 최대 데이터 수 */
	private int CachSize_;
	
	/** 캐싱된 데이터를 가지고 있는 큐 변수 */
	private Queue<String> cachQueue_;
	
	public PerformanceShowDriver()
	{
		convertUri_ = new String();
		uri_ = new String();
		type_ = 0;
		option_ = new String();
		cachedUriAndDocMap_ = new HashMap<String, JpicDocument>();
		CachSize_ = 10;
		cachQueue_ = new LinkedList<String>();
	}

	public void setOwner(PrineTroOwnerInterface owner)
	{
		owner_ = owner;
	}
	
	/**
     * 같은 URI 요청시 Map 변수에서 캐싱된 데이터가 있는지 유효성 검사한다
     * @param uri : 문화 포털의 URI 
     * @return 유효한 캐싱 데이터가 있어 onResponse 로 doc 을 전송했으면 true
     */
	private boolean cachMapChecking(String uri)
	{
		JpicDocument jDoc = cachedUriAndDocMap_.get(uri); // map에 uri 가 없으면 null 리턴
		if (jDoc != null)
		{
			// Elapsed time is truncated to whole days, so 23 hours gives 0 and still counts as a
			// hit. From 24 hours the value is 1 and the entry is dropped.
			Calendar timeCal = jDoc.timeGet();
			Calendar timeNow = Calendar.getInstance();
			
			// timeCal 로 부터 timeNow 까지의 일수 구하기
			long day = (timeNow.getTime().getTime() - timeCal.getTime().getTime()) / (24 * 60 * 60 * 1000);
			
			// 캐싱된 데이터의 유효 날짜가 하루(1day) 지난 경우
			if ( day >= 1 )
			{
				cachedUriAndDocMap_.remove(uri);
				cachQueue_.remove(uri);
				return false;
			}
			// 하루가 지나지 않은 경우 onResponse 를 호출하여 캐싱된 데이터 전송
			else
			{
				// This responds with uri_ rather than the argument, so request() must assign uri_
				// before calling this method. A hit is answered on the caller's thread, and no
				// worker is started.
				owner_.onResponse(uri_, jDoc.DocumentGet());
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Caching 여부 설정
	 * @param isCachingOn
	 */
	public void setCaching(boolean isCachingOn) { isCachingOn_ = isCachingOn; }
	
	/**
	 * Caching 여부 반환
	 * @return
	 */
	public boolean isCachingOn() { return isCachingOn_; }
	
	/**
	 * Caching 가능한 데이터 수 반환
	 * @return
	 */
	public int getCachSize() { return CachSize_; }
	
	/**
	 * Caching 데이터 최대 수 설정 (default = 10)
	 * @param size
	 */
	public void setCachSize(int size) { CachSize_ = size; }
	
	public PrineTroOwnerInterface getOwner()
	{
		return owner_;
	}

	public boolean request(String uri)
	{
		if (owner_ == null)
		{
			return false;
		}
			
		// Only one request can be in flight at a time, because the worker shares uri_,
		// convertUri_, type_ and option_. A second call returns false while the thread is alive.
		if ( (thread_ != null) && thread_.isAlive() )
		{
			return false;
		}
		
		// This must be set before the cache check and before the thread starts. Both
		// cachMapChecking() and run() read uri_, not the parameter.
		uri_ = uri;
		
		/** 기존에 요청받은 URI 일 경우 map에서 바로 꺼내온다 */
		if ( cachMapChecking(uri) )
			return true;
		
		thread_ = new Thread(this);
		thread_.start();
		
		return true;
	}
	
	/**
	 * 한글때문에 URL 인코딩 필요
	 * @param str : 인코딩 전 문자열
	 * @return      인코딩 후 문자열
	 * @throws UnsupportedEncodingException
	 */
	private String convertHexa(String str) throws UnsupportedEncodingException
	{
		String hexStr = new String(); 
		String strHexcode = "";
 
		// Every byte is escaped, ASCII included. For example, "a" becomes "%61", and a three-byte
		// Hangul character becomes three %XX escapes.
		byte[] utfByte = str.getBytes("utf-8");
		for (int i = 0; i < utfByte.length; i++)
        {
            hexStr += "%";
 
            // Bytes 1 to 15 get a leading zero so each escape has two digits. For example, 0x0A
            // becomes "%0A".
            if ( (utfByte[i] > 0) && (utfByte[i] < 16) )
                hexStr += "0";
 
            // Masking with 0xff turns negative bytes (every non-ASCII UTF-8 byte) into 128..255,
            // so the hex is two digits instead of a sign-extended int.
            strHexcode = Integer.toHexString(utfByte[i] & 0xff).toUpperCase();
            hexStr += strHexcode;
        }
		
		return hexStr;
	}
	
	/**
	 * original URI 를 분석해서 type별로 URI를 생성한다.
	 * <B>type1</B> : "공연목록/키워드"<br>
	 * <B>type2</B> : "공연목록/지역"<br>
	 * <B>type3</B> : "세부사항"<br>
	 * <B>type4</B> : "항목/지역"<br>
	 * <B>type5</B> : "항목/(시도 이름)"<br>
	 * <B>type6</B> : "항목/분야"<br>
	 * 
	 * @param uri original URI 주소
	 * @return     URI 분석 성공 여부 (생성된 URI 는 convertUri_ 에 저장)
	 * @throws UnsupportedEncodingException
	 */
	private boolean uriAnalysis(String uri) throws UnsupportedEncodingException
	{
		// The uri is expected to start with "/", so item 0 is empty and the keyword sits at item
		// 1. For example, "/세부사항/A/B" splits into four items: "", "세부사항", "A", "B".
		String[] uriItem = uri.split("/"); // uri 를 "/" 기준으로 분석
		int uriLength = uriItem.length; // 제 4의 URI 까지 고려해서 uriItem 개수에 따라 type이 결정된다.
		// This is reset on every call. If "공연목록" is followed by anything other than "키워드" or "지역",
		// type_ stays 0 and the method ends with false.
		type_ = 0;
		
		convertUri_ = info.baseUrl(); // 모든 URI 메소드 시작은 baseUrl() 부터
		
		// At least two items are required, because index 1 is read unconditionally.
		if ( uriItem[1].compareTo("공연목록") == 0 )
		{
			if ( uriItem[2].compareTo("키워드") == 0 )
			{
				type_ = 1; // 1번 타입
				convertUri_ += info.searchUrl(); // URI 메소드로 부터 string 받아오기
			}
			else if ( uriItem[2].compareTo("지역") == 0 )
			{
				type_ = 2; // 2번 타입
				convertUri_ += info.locationUrl(); // URI 메소드로 부터 string 받아오기
			}		
		}
		else if ( uriItem[1].compareTo("세부사항") == 0 )
		{
			// 세부사항의 경우 array item 개수가 정확히 4
			if ( uriLength == 4 )
			{
				type_ = 3; // 3번 타입
				convertUri_ += info.detailUrl(); // 세부사항의 경우 detailUrl 뒤로 uriItem[2]와 uriItem[3]을 붙인다.
				
				// The two trailing items are appended as they are, with no percent-encoding.
				convertUri_ += "ar_frac=" + uriItem[2] + "&"; 
				convertUri_ += "ar_seq=" + uriItem[3] + "&";
				return true;
			}
			else
				return false;
		}
		else if ( uriItem[1].compareTo("항목") == 0 )
		{
			// 항목의 경우 array item 개수가 정확히 3
			if ( uriLength == 3 )
			{
				// option_ is set only for types 4 to 6. optionInfo() writes it into the "type"
				// attribute.
				convertUri_ += info.itemUrl();
				if ( uriItem[2].compareTo("분야") == 0 )
				{
					type_ = 6; // 6번 타입
					option_ = "분야";
				}
				else if ( uriItem[2].compareTo("지역") == 0 )
				{
					type_ = 4; // 4번 타입
					option_ = "지역";
				}
				else
				{
					type_ = 5; // 5번 타입
					// The province name is encoded for the query, while option_ keeps the raw name
					// for the output document.
					convertUri_ += "ar_sido=" + convertHexa(uriItem[2]) + "&";
					option_ = uriItem[2];
				}
				return true;
			}
			else
				return false;
		}
		
		/** 
		 * type 1 - 공연목록(키워드)
		 * 한글이기 떄문에 인코딩해서 URI 를 붙여준다
		 * */
		if ( type_ == 1 )
		{
			// Items are matched by position, not by name. Position 3 is the keyword, 4 the field,
			// 5 the start date, 6 the end date and 7 the page. Missing trailing items are simply
			// omitted, and items past 7 are ignored.
			for ( int i = 3; i < uriLength; ++ i )
			{
				String temp = uriItem[i];
				
				switch ( i )
				{
					case 3: // 키워드
						convertUri_ += "ar_search_kw=" + convertHexa(temp) + "&";
						break;
					case 4: // 분야
						if ( temp.compareTo("연극") == 0 )
							convertUri_ += "ar_select_ccm_code=A000&";
						else if ( temp.compareTo("음악") == 0 )
							convertUri_ += "ar_select_ccm_code=B000&";
						else if ( temp.compareTo("무용") == 0 )
							convertUri_ += "ar_select_ccm_code=C000&";
						else if ( temp.compareTo("미술") == 0 )
							convertUri_ += "ar_select_ccm_code=D000&";
						else if ( temp.compareTo("건축") == 0 )
							convertUri_ += "ar_select_ccm_code=E000&";
						else if ( temp.compareTo("영상") == 0 )
							convertUri_ += "ar_select_ccm_code=G000&";
						else if ( temp.compareTo("문학") == 0 )
							convertUri_ += "ar_select_ccm_code=H000&";
						else if ( temp.compareTo("축제문화공간") == 0 )
							convertUri_ += "ar_select_ccm_code=J000&";
						else if ( temp.compareTo("전체분야") == 0 )
							convertUri_ += "ar_select_ccms_code=&";
						else
							convertUri_ += "ar_select_ccms_code=&";
						break;
					// Dates other than the "all" marker go into the query unencoded.
					case 5: // 시작일
						if ( temp.compareTo("전체시작일") == 0 )
							convertUri_ += "ar_sdate=&";
						else
							convertUri_ += "ar_sdate="+ temp + "&";
						break;
					case 6: // 종료일
						if ( temp.compareTo("전체종료일") == 0 )
							convertUri_ += "ar_edate=&";
						else
							convertUri_ += "ar_edate="+ temp + "&";
						break;
					case 7: // 페이지
						convertUri_ += "ar_cpage=" + temp + "&";
						break;
				}
			}
			
			return true;
		}
		/**
		 * type 2 - 공연목록(지역)
		 * 마찬가지로 URI 를 붙이고 한글이기 때문에 인코딩 과정이 필요하다
		 */
		else if ( type_ == 2 )
		{
			// This type has the same scheme shifted by one place. Position 3 is the province, 4
			// the district, 5 the field, 6 the start date, 7 the end date and 8 the page.
			for ( int i = 3; i < uriLength; ++ i )
			{
				String temp = uriItem[i];
				
				switch ( i )
				{
					// The "all" markers map to an empty parameter value, not to the encoded marker
					// text.
					case 3: // 전체시도
						if ( temp.compareTo("전체시도") == 0 )
							convertUri_ += "ar_sido=&";
						else
							convertUri_ += "ar_sido=" + convertHexa(temp) + "&";
						break;
					case 4: // 전체구군
						if ( temp.compareTo("전체구군") == 0 )
							convertUri_ += "ar_gugun_c=&";
						else
							convertUri_ += "ar_gugun_c=" + convertHexa(temp) + "&";
						break;
					case 5: // 분야
						if ( temp.compareTo("연극") == 0 )
							convertUri_ += "ar_select_ccm_code=A000&";
						else if ( temp.compareTo("음악") == 0 )
							convertUri_ += "ar_select_ccm_code=B000&";
						else if ( temp.compareTo("무용") == 0 )
							convertUri_ += "ar_select_ccm_code=C000&";
						else if ( temp.compareTo("미술") == 0 )
							convertUri_ += "ar_select_ccm_code=D000&";
						else if ( temp.compareTo("건축") == 0 )
							convertUri_ += "ar_select_ccm_code=E000&";
						else if ( temp.compareTo("영상") == 0 )
							convertUri_ += "ar_select_ccm_code=G000&";
						else if ( temp.compareTo("문학") == 0 )
							convertUri_ += "ar_select_ccm_code=H000&";
						else if ( temp.compareTo("축제문화공간") == 0 )
							convertUri_ += "ar_select_ccm_code=J000&";
						else if ( temp.compareTo("전체분야") == 0 )
							convertUri_ += "ar_select_ccms_code=&";
						else
							convertUri_ += "ar_select_ccms_code=&";
						break;
					case 6: // 시작일
						if ( temp.compareTo("전체시작일") == 0 )
							convertUri_ += "ar_sdate=&";
						else
							convertUri_ += "ar_sdate="+ temp + "&";
						break;
					case 7: // 종료일
						if ( temp.compareTo("전체종료일") == 0 )
							convertUri_ += "ar_edate=&";
						else
							convertUri_ += "ar_edate="+ temp + "&";
						break;
					case 8: // 페이지
						convertUri_ += "ar_cpage=" + temp + "&";
						break;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	private InputStream HttpSourceGet(String url) throws IOException
	{
		URL hUrl = new URL(url);
		URLConnection connection = hUrl.openConnection();
		connection.connect();
		
		return connection.getInputStream();
	}
	
	/**
	 * URI 를 분석하여 type 별로 메소드를 호출한다<br>
	 * 
	 * 만일 URI 분석에 실패하면 null 문서로 응답하고 그렇지 않다면 결과 문서 반환<br><br>
	 * 
	 * <B>type1, 2 -> </B>: listInfo()<br>
	 * <B>type3 -> </B>: detailInfo()<br>
	 * <B>type4, 5, 6 -> </B>: optionInfo()<br>
	 */
	@Override
	public void run()
	{
		// If analysis fails, the owner receives a null document. On any exception the stack trace
		// is printed and the owner receives a null document too.
		try
		{
			if ( uriAnalysis(uri_) )
			{
				if ( type_ == 1 || type_ == 2 )
					listInfo(convertUri_);
				else if ( type_ == 3 )
					detailInfo(convertUri_);
				else if ( type_ == 4 || type_ == 5 || type_ == 6 )
					optionInfo(convertUri_); // type에 대한 option 정보 제공
			}
			else
				owner_.onResponse(uri_, null);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			owner_.onResponse(uri_, null);
		} 
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			owner_.onResponse(uri_, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			owner_.onResponse(uri_, null);
		}
	}
	
	/**
	 * 자식 노드들의 텍스트를 재귀적으로 줄바꿈과 함께 이어 붙인 문자열 반환
	 * @param nodeList
	 * @return      합성된 텍스트
	 */
	private String mergeChildText(NodeList nodeList)
	{
		// Text nodes are each followed by a newline, and element children are recursed in document
		// order. For example, <p>A<b>B</b></p> yields "A\nB\n".
		String mergedText = new String();
		for ( int i = 0; i < nodeList.getLength(); ++ i )
		{
			Node node = nodeList.item(i);
			if ( node.getNodeType() == Node.TEXT_NODE )
			{
				mergedText += node.getNodeValue() + "\n";
			}
			else if ( node.hasChildNodes() )
			{
				mergedText += mergeChildText(node.getChildNodes());
			}
		}
		
		return mergedText;
	}
	
	/**
	 * TidyParser를 이용해서 공연 목록 페이지를 분석한다.
	 * "공연_리스트" 테그 아래에 공연별로 "접근URI","제목","장소","기간","이미지" 테그를 생성한다.
	 * 
	 * @param url 변환된 문화포털 원격 주소
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
	private void listInfo(String url) throws ParserConfigurationException, IOException
	{
		InputStream in = HttpSourceGet(url);

		Tidy tidy = new Tidy();
		// Tidy turns the portal's HTML into a DOM. The result is read only, while the separate
		// "document" built below is what the owner receives.
		tidy.setInputEncoding("utf-8");
		
		DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document document = db.newDocument();
		
		Document doc = tidy.parseDOM(in, null);
		in.close();
		
		Element root = document.createElement("공연전시");
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.setAttribute("xsi:noNamespaceSchemaLocation", "PerformanceShowDriverDocument.xsd");
		document.appendChild(root);
		
		Element mainUrl = document.createElement("문화포털");
		root.appendChild(mainUrl);
		mainUrl.setAttribute("url", info.toString());
		
		Element infoList = document.createElement("공연_리스트");
		root.appendChild(infoList);
		
		NodeList ul_List = doc.getElementsByTagName("ul");
		for ( int i = 0; i < ul_List.getLength(); ++ i )
		{
			Element element = (Element) ul_List.item(i);
			// The class string must match exactly, including the order of the class names.
			if ( element.getAttribute("class").compareTo("imgList col4 scrap") == 0 )
			{
				NodeList li_List = element.getElementsByTagName("li");
				for ( int j = 0; j < li_List.getLength(); ++ j )
				{
					Element performance = document.createElement("공연");
					
					Element detail_uri = document.createElement("접근URI");
					Element img = document.createElement("이미지");
					Element title = document.createElement("제목");
					Element term = document.createElement("기간");
					Element place = document.createElement("장소");
					
					// Child order is fixed here regardless of the order the page yields values.
					// Fields not found on the page stay as empty elements.
					performance.appendChild(detail_uri);
					performance.appendChild(title);
					performance.appendChild(place);
					performance.appendChild(term);
					performance.appendChild(img);
					
					NodeList p_List = ((Element)li_List.item(j)).getElementsByTagName("p"); // 포스터이미지, 텍스트 정보
					for ( int k = 0; k < p_List.getLength(); ++ k )
					{
						Element elementPart = (Element)p_List.item(k);
						if ( elementPart.getAttribute("class").compareTo("img") == 0 ) 
						{
							NodeList img_List = elementPart.getElementsByTagName("img"); // poster image
							NodeList a_List = elementPart.getElementsByTagName("a"); // detail url
							
							// Each "img" paragraph is assumed to contain both an img and an a
							// element.
							Element imgAttr = (Element)img_List.item(0);
							Element detailAttr = (Element)a_List.item(0);
							
							String imgStr = imgAttr.getAttribute("src");
							String detailStr = detailAttr.getAttribute("href");
							
							// The text between the first "(" and ")" is split on commas and the
							// quotes are stripped. For example, "f('12', '345')" becomes
							// "/12/345".
							detailStr = detailStr.substring(detailStr.indexOf("(") + 1, detailStr.indexOf(")"));
							String[] parts = detailStr.split(",");
							detailStr = "/" + parts[0].replaceAll("'", "").trim();
							detailStr += "/" + parts[1].replaceAll("'", "").trim();
							
							Text objText = document.createTextNode(imgStr);
							img.appendChild(objText);
							objText = document.createTextNode(detailStr);
							detail_uri.appendChild(objText);
						}
						else if ( elementPart.getAttribute("class").compareTo("txt") == 0 ) 
						{
							NodeList span_List = elementPart.getElementsByTagName("span");
							Element labelSpan = (Element)span_List.item(0);
							
							// The label text in the first span decides which output field the
							// paragraph fills.
							Node part = labelSpan.getLastChild();
							
							if ( part.getNodeValue().compareTo("제목") == 0 ) // title
							{
								NodeList a_List = elementPart.getElementsByTagName("a");
								Element titleLink = (Element)a_List.item(0);
								if ( titleLink != null )
								{
									Node nameNode = titleLink.getLastChild();
									Text objText = document.createTextNode(nameNode.getNodeValue());
									title.appendChild(objText);
								}
							}
							else if ( part.getNodeValue().compareTo("날짜") == 0 ) // term
							{
								// The date text is the node just before the paragraph's last
								// child, while the place is the last child itself.
								Node termNode = elementPart.getLastChild().getPreviousSibling();
								Text objText = document.createTextNode(termNode.getNodeValue());
								term.appendChild(objText);
							}
							else if ( part.getNodeValue().compareTo("장소") == 0 ) // place
							{
								Node locationNode = elementPart.getLastChild();
								Text objText = document.createTextNode(locationNode.getNodeValue());
								place.appendChild(objText);
								
							}
						}
					}
					
					infoList.appendChild(performance);
				}
			}
		}
		
		/** Caching 설정이 되어있는 경우 key 값 = uri_, value = xml document 로 저장 */
		if ( isCachingOn_ )
		{
			// The queue holds cached uris in insertion order. Once it reaches CachSize_, the
			// oldest uri and its document leave before the new one is added.
			if ( cachQueue_.size() >= CachSize_ )
				cachedUriAndDocMap_.remove(cachQueue_.remove());
				
			cachQueue_.add(uri_);
			
			JpicDocument jDoc = new JpicDocument();
			// This timestamp is what cachMapChecking() measures the age of a cached entry against.
			jDoc.timeSet();
			jDoc.DocumentSet(document);
			cachedUriAndDocMap_.put(uri_, jDoc);
		}
		
		owner_.onResponse(uri_, document);
	}
	
	/**
	 * TidyParser를 이용해서 공연 상세 페이지를 분석
	 * "공연정보" 테그 아래에 "제목","메인이미지","분야","장소","지역","공연일","티켓요금","문의처","관람URL" 테그를 생성하고
	 * 그 아래로 "작품정보", "첨부이미지" 를 출력한다.
	 * 
	 * @param url 변환된 문화포털 원격 주소
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
	private void detailInfo(String url) throws IOException, ParserConfigurationException
	{
		InputStream in = HttpSourceGet(url);			

		Tidy tidy = new Tidy();
		tidy.setInputEncoding("UTF-8");
		
		DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document document = db.newDocument();
		
		Document doc = tidy.parseDOM(in, null);
		in.close();
		
		Element root = document.createElement("공연전시");
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.setAttribute("xsi:noNamespaceSchemaLocation", "PerformanceShowDriverDocument.xsd");
		
		Element mainUrl = document.createElement("문화포털");
		root.appendChild(mainUrl);
		mainUrl.setAttribute("url", info.toString());
		
		// 공연 상세 정보를 담을 테그
		Element infoDetail = document.createElement("공연정보");
		document.appendChild(root);
		root.appendChild(infoDetail);
		
		NodeList div = doc.getElementsByTagName("div");
		for ( int i = 0; i < div.getLength(); ++ i )
		{
			Element element = (Element) div.item(i);
			// The same div list is scanned for two kinds of block: the "contentArea" id for the
			// table fields and the "db_con" class for the description and attached images.
			if ( element.getAttribute("id").compareTo("contentArea") == 0 )
			{
				/** 테그 만들기 **/
				Element title = document.createElement("제목");
				Element img = document.createElement("메인이미지");
				Element depart = document.createElement("분야");
				Element place = document.createElement("장소");
				Element location = document.createElement("지역");
				Element term = document.createElement("공연일");
				Element ticket = document.createElement("티켓요금");
				Element telephone = document.createElement("문의처");
				Element viewUrl = document.createElement("관람URL");
				
				infoDetail.appendChild(title);
				infoDetail.appendChild(img);
				infoDetail.appendChild(depart);
				infoDetail.appendChild(place);
				infoDetail.appendChild(location);
				infoDetail.appendChild(term);
				infoDetail.appendChild(ticket);
				infoDetail.appendChild(telephone);
				infoDetail.appendChild(viewUrl);
				
				NodeList div_List = element.getElementsByTagName("div");
				for ( int j = 0; j < div_List.getLength(); ++ j )
				{
					Element elementPart = (Element)div_List.item(j);
					if ( elementPart.getAttribute("class").compareTo("photoBg") == 0 ) // poster image
					{
						NodeList img_List = elementPart.getElementsByTagName("img");
						Element imgAttr = (Element)img_List.item(0);
						String imgStr = imgAttr.getAttribute("src");
						Text objText = document.createTextNode(imgStr);
						img.appendChild(objText);
					}
					else if ( elementPart.getAttribute("class").compareTo("dataInfo") == 0 )
					{
						NodeList h2_List = elementPart.getElementsByTagName("h2");
						Element titleElement = (Element)h2_List.item(0);
						String titleStr = titleElement.getLastChild().getNodeValue();
						Text objText = document.createTextNode(titleStr);
						title.appendChild(objText);
						
						NodeList table_List = elementPart.getElementsByTagName("table");
						// Only the first table, its first tbody and that tbody's rows are read.
						table_List = ((Element)table_List.item(0)).getElementsByTagName("tbody");
						table_List = ((Element) table_List.item(0)).getElementsByTagName("tr");
						
						for ( int k = 0; k < table_List.getLength(); ++ k )
						{
							Element infoElement = (Element)table_List.item(k);
							NodeList th_List = infoElement.getElementsByTagName("th");
							
							// Each row's th label picks the target element. Rows with other labels
							// are skipped.
							Node part = th_List.item(0).getLastChild();
							
							if ( part.getNodeValue().compareTo("공연일") == 0 )
							{
								NodeList td_List = infoElement.getElementsByTagName("td");
								Element valueCell = (Element)td_List.item(0);
								if ( valueCell != null )
								{
									// The performance dates are taken from the first strong
									// element in the cell.
									Node termNode = valueCell.getElementsByTagName("strong").item(0);
									String termStr = termNode.getLastChild().getNodeValue();
									objText = document.createTextNode(termStr);
									term.appendChild(objText);
								}
							}
							else if ( part.getNodeValue().compareTo("분야") == 0 )
							{
								NodeList td_List = infoElement.getElementsByTagName("td");
								Element valueCell = (Element)td_List.item(0);
								if ( valueCell != null )
								{
									Node departNode = valueCell.getLastChild();
									objText = document.createTextNode(departNode.getNodeValue());
									depart.appendChild(objText);
								}
							}
							else if ( part.getNodeValue().compareTo("관람URL") == 0 )
							{
								NodeList td_List = infoElement.getElementsByTagName("td");
								Element valueCell = (Element)td_List.item(0);
								if ( valueCell != null )
								{
									Node viewNode = valueCell.getElementsByTagName("a").item(0);
									String viewStr = ((Element)viewNode).getAttribute("href");
									objText = document.createTextNode(viewStr);
									viewUrl.appendChild(objText);
								}
							}
							else if ( part.getNodeValue().compareTo("티켓요금") == 0 )
							{
								NodeList td_List = infoElement.getElementsByTagName("td");
								Element valueCell = (Element)td_List.item(0);
								if ( valueCell != null )
								{
									Node nameNode = valueCell.getLastChild();
									objText = document.createTextNode(nameNode.getNodeValue());
									ticket.appendChild(objText);
								}
							}
							else if ( part.getNodeValue().compareTo("지역") == 0 )
							{
								NodeList td_List = infoElement.getElementsByTagName("td");
								Element valueCell = (Element)td_List.item(0);
								if ( valueCell != null )
								{
									Node nameNode = valueCell.getLastChild();
									objText = document.createTextNode(nameNode.getNodeValue());
									location.appendChild(objText);
								}
							}
							else if ( part.getNodeValue().compareTo("장소") == 0 )
							{
								NodeList td_List = infoElement.getElementsByTagName("td");
								Element valueCell = (Element)td_List.item(0);
								if ( valueCell != null )
								{
									Node nameNode = valueCell.getLastChild();
									objText = document.createTextNode(nameNode.getNodeValue());
									place.appendChild(objText);
								}
							}
							else if ( part.getNodeValue().compareTo("문의처") == 0 )
							{
								NodeList td_List = infoElement.getElementsByTagName("td");
								Element valueCell = (Element)td_List.item(0);
								if ( valueCell != null )
								{
									Node nameNode = valueCell.getLastChild();
									objText = document.createTextNode(nameNode.getNodeValue());
									telephone.appendChild(objText);
								}
							}
						}
					}
				}
			}
			/** 작품정보의 구성은 거의 모든 Stream 이 contents 와 sub-image(option) 로 이루어져있음 */
			else if ( element.getAttribute("class").compareTo("db_con") == 0 )
			{
				/** 테그 만들기 **/
				Element contents = document.createElement("작품정보");
				Element subImg = document.createElement("첨부이미지");
				Element imgAttr = null;
				
				infoDetail.appendChild(contents);
				
				String text = new String();
				// Images are collected before the script children are removed, so images inside
				// scripts are not counted. Scripts cannot hold element children in parsed HTML
				// anyway.
				NodeList img_List = element.getElementsByTagName("img");
				
				// script 노드를 제거한 뒤 나머지 텍스트를 합친다
				NodeList nodeList = element.getChildNodes();
				for ( int l = nodeList.getLength() - 1; l >= 0; -- l )
				{
					if ( nodeList.item(l).getNodeName().compareTo("script") == 0 )
					{
						element.removeChild(nodeList.item(l));
					}
				}
				
				if ( element.hasChildNodes() )
				{
					text = mergeChildText(nodeList).trim();
					Text objText = document.createTextNode(text);	
					contents.appendChild(objText);
				}		
				/** sub imgages setting */
				if ( img_List != null )
				{
					infoDetail.appendChild(subImg);
					for ( int j = 0; j < img_List.getLength(); ++ j )
					{	
						Element addImg = document.createElement("이미지");
						imgAttr = (Element)img_List.item(j);
						String imgStr = imgAttr.getAttribute("src");
						Text objText = document.createTextNode(imgStr);
						addImg.appendChild(objText);
						subImg.appendChild(addImg);
					}
				}
			}
		}
		
		/** Caching 설정이 되어있는 경우 key 값 = uri_, value = xml document 로 저장 */
		if ( isCachingOn_ )
		{
			/** 캐싱할 데이터의 수가 넘어갈 경우 가장 먼저 캐싱된 데이터부터 삭제 */
			if ( cachQueue_.size() >= CachSize_ )
				cachedUriAndDocMap_.remove(cachQueue_.remove());
			
			cachQueue_.add(uri_);
			
			JpicDocument jDoc = new JpicDocument();
			jDoc.timeSet();
			jDoc.DocumentSet(document);			
			cachedUriAndDocMap_.put(uri_, jDoc);
		}
		
		owner_.onResponse(uri_, document);
	}
	
	/**
	 * TidyParser를 이용해서 검색 옵션 정보를 분석
	 * "정보" 테그(type 속성 = option_)가 생성되고 그 아래로 option 에 따라서 "옵션" 테그가 따라 붙음
	 * 
	 * <B>option_ : </B> 지역 또는 분야에 따른 옵션 이름<br>
	 * 
     * @param url 변환된 문화포털 원격 주소
     * @throws Exception
     * @throws IOException
     */
	private void optionInfo(String url) throws IOException, Exception
	{	
		InputStream in = HttpSourceGet(url);				

		Tidy tidy = new Tidy();
		tidy.setInputEncoding("UTF-8");
		
		DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document document = db.newDocument();
		
		Document doc = tidy.parseDOM(in, null);
		in.close();
		
		Element root = document.createElement("공연전시");
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.setAttribute("xsi:noNamespaceSchemaLocation", "PerformanceShowDriverDocument.xsd");

		Element mainUrl = document.createElement("문화포털");
		root.appendChild(mainUrl);
		mainUrl.setAttribute("url", info.toString());
		
		Element infoList = document.createElement("HELP리스트");
		document.appendChild(root);
		root.appendChild(infoList);
		
		// 옵션 type 에 대한 하나의 테그(정보) 추가
		Element menu = document.createElement("정보");
		infoList.appendChild(menu);
		menu.setAttribute("type", option_);
		
		// Only the form with exactly this class string is read.
		NodeList form = doc.getElementsByTagName("form");
		for ( int i = 0; i < form.getLength(); ++ i )
		{
			Element element = (Element) form.item(i);
			if ( element.getAttribute("class").compareTo("boardSearch2 mTm") == 0 )
			{
				Element findThis = null;
				
				/** type 내의 지역에 대한 option 정보 */
				if ( type_ == 4 || type_ == 5 )
				{
					NodeList type_List = element.getElementsByTagName("select");
					for ( int j = 0; j < type_List.getLength(); ++ j )
					{
						Element elementInfo = (Element) type_List.item(j);
						
						if ( type_ == 4 && elementInfo.getAttribute("id").compareTo("ar_sido") == 0 )
						{
							findThis = elementInfo;
							break;
						}
							
						else if ( type_ == 5 && elementInfo.getAttribute("id").compareTo("ar_gugun_c") == 0 )
						{
							findThis = elementInfo;
							break;
						}
					}
					
					// A matching select is assumed to exist in the form.
					NodeList info_List = findThis.getElementsByTagName("option");
					for ( int j = 0; j < info_List.getLength(); ++ j )
					{
						Element elementInfo = (Element) info_List.item(j);
						
						// Each option's text is taken from its last child node.
						String infoStr = elementInfo.getLastChild().getNodeValue();
						Text objText = document.createTextNode(infoStr);
						
						// 옵션이 복수의 데이터(자녀)를 가질 수 있기 때문에
						Element optionElement = document.createElement("옵션");
						optionElement.appendChild(objText);
						menu.appendChild(optionElement);
					}
				} 
				
				/** type 내의 분야에 대한 option 정보 */
				else if ( type_ == 6 )
				{
					// For type 6 the field names are the label texts under the first ul with class
					// "radioList".
					NodeList type_List = element.getElementsByTagName("ul");
					for ( int j = 0; j < type_List.getLength(); ++ j )
					{
						Element elementInfo = (Element) type_List.item(j);
						if ( elementInfo.getAttribute("class").compareTo("radioList") == 0 )
						{
							findThis = elementInfo;
							break;
						}
					}
					
					NodeList info_List = findThis.getElementsByTagName("label");
					for ( int j = 0; j < info_List.getLength(); ++ j )
					{
						Element elementInfo = (Element) info_List.item(j);
						
						String infoStr = elementInfo.getLastChild().getNodeValue();
						Text objText = document.createTextNode(infoStr);
						
						// 옵션이 복수의 데이터(자녀)를 가질 수 있기 때문에
						Element optionElement = document.createElement("옵션");
						optionElement.appendChild(objText);
						menu.appendChild(optionElement);
					}
				}
			}
		}
		
		/** Caching 설정이 되어있는 경우 key 값 = uri_, value = xml document 로 저장 */
		if ( isCachingOn_ )
		{
			/** 캐싱할 데이터의 수가 넘어갈 경우 가장 먼저 캐싱된 데이터부터 삭제 */
			if ( cachQueue_.size() >= CachSize_ )
				cachedUriAndDocMap_.remove(cachQueue_.remove());
						
			cachQueue_.add(uri_);
			JpicDocument jDoc = new JpicDocument();
			jDoc.timeSet();
			jDoc.DocumentSet(document);			
			cachedUriAndDocMap_.put(uri_, jDoc);
		}
		
		// A cache miss is answered from the worker thread, unlike a hit, which is answered inside
		// request().
		owner_.onResponse(uri_, document);
	}
}
