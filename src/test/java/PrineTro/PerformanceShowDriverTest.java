/*
 * Runs PerformanceShowDriver through the PrineTroInterface contract against a local portal server.
 * That server is started once on a free port, and its address reaches the driver through the
 * PrineTro.baseUrl system property. Each test gets a fresh driver whose owner puts every answer
 * (uri, document, answering thread) on a queue. ask() makes a request, takes the next answer, and
 * waits for the answering thread to end before the next request. Tests compare tag texts of the
 * answer XML, and the caching test tells a cached answer from a fetched one by which thread
 * delivered it.
 */
package PrineTro;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

import CulturePortal.CulturePortalServer;
import JPICSDK.JpicDocument;
import JPICSDK.PrineTroInterface;
import JPICSDK.PrineTroOwnerInterface;

/** 호스트처럼 PrineTroInterface 로 드라이버를 쓰고, 문화포털 대역을 빈 포트에서 띄운다 */
class PerformanceShowDriverTest
{
	/**
	 * Shared by every test: started in startPortal and stopped in stopPortal.
	 */
	private static HttpServer portal_;
	
	private PrineTroInterface driver_;
	
	/** 받은 답: uri, 문서, 답한 스레드 */
	private final BlockingQueue<Object[]> answers_ = new LinkedBlockingQueue<Object[]>();
	/**
	 * Records the delivering thread so a test can tell a worker's answer from one given
	 * synchronously inside request().
	 */
	private final PrineTroOwnerInterface owner_ = (uri, doc) -> answers_.add(new Object[] { uri, doc, Thread.currentThread() });
	/**
	 * The thread that delivered the answer ask() took last.
	 */
	private Thread answeredOn_;
	
	@BeforeAll
	static void startPortal() throws Exception
	{
		portal_ = CulturePortalServer.start(0);
		// Port 0 lets the system choose, so the real port is only known after start; baseUrl()
		// reads this property on each call.
		System.setProperty("PrineTro.baseUrl", "http://localhost:" + portal_.getAddress().getPort());
	}
	
	@AfterAll
	static void stopPortal()
	{
		portal_.stop(0);
	}
	
	@BeforeEach
	void newDriver()
	{
		// A new driver per test keeps cache contents and the size set in the caching test from
		// carrying into other tests.
		driver_ = new PerformanceShowDriver();
		driver_.setOwner(owner_);
	}
	
	/** uri 를 요청하고 답을 기다린다. 작업 스레드가 끝나야 다음 요청을 받는다 */
	private Document ask(String uri) throws InterruptedException
	{
		// A refused request fails here at once instead of after a ten-second wait.
		assertTrue(driver_.request(uri));
		Object[] answer = answers_.poll(10, TimeUnit.SECONDS);
		assertNotNull(answer, "no answer for " + uri);
		// Checking the uri catches an answer left in the queue by an earlier request.
		assertEquals(uri, answer[0]);
		answeredOn_ = (Thread) answer[2];
		// A cached answer arrives on the test thread itself, and joining the current thread would
		// wait forever, so only a worker thread is joined.
		if (answeredOn_ != Thread.currentThread())
			answeredOn_.join();
		return (Document) answer[1];
	}
	
	private static List<String> texts(Document doc, String tag)
	{
		List<String> texts = new ArrayList<String>();
		// Matches come in document order, so each list keeps the order of the XML.
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); ++ i)
			texts.add(nodes.item(i).getTextContent());
		return texts;
	}
	
	@Test
	void keywordListFiltersByFieldAndDates() throws Exception
	{
		// Dates are yyyyMMdd; the one expected hit, 2027.01.05 ~ 2027.01.20, lies inside the
		// requested January range.
		Document doc = ask("/공연목록/키워드/햄릿/연극/20270101/20270131");
		
		assertEquals(System.getProperty("PrineTro.baseUrl"), ((Element) doc.getElementsByTagName("문화포털").item(0)).getAttribute("url"));
		assertEquals(List.of("/A000/102"), texts(doc, "접근URI"));
		assertEquals(List.of("햄릿 더 라이브"), texts(doc, "제목"));
		assertEquals(List.of("해운대문화회관"), texts(doc, "장소"));
		assertEquals(List.of("2027.01.05 ~ 2027.01.20"), texts(doc, "기간"));
		assertEquals(List.of("/images/102.jpg"), texts(doc, "이미지"));
	}
	
	@Test
	void regionListFiltersByDistrictAndPage() throws Exception
	{
		// The last segment selects page 2, where one 종로구 item is expected.
		Document doc = ask("/공연목록/지역/서울/종로구/전체분야/전체시작일/전체종료일/2");
		
		assertEquals(List.of("재즈 콘서트"), texts(doc, "제목"));
	}
	
	@Test
	void detailsFromAListItem() throws Exception
	{
		// The detail URI comes from a list answer, so the test follows the same 접근URI the driver
		// hands out.
		String detailUri = texts(ask("/공연목록/키워드/백조"), "접근URI").get(0);
		Document doc = ask("/세부사항" + detailUri);
		
		assertEquals(List.of("백조의 호수"), texts(doc, "제목"));
		assertEquals(List.of("/images/301.jpg"), texts(doc, "메인이미지"));
		assertEquals(List.of("무용"), texts(doc, "분야"));
		assertEquals(List.of("종로문화회관"), texts(doc, "장소"));
		assertEquals(List.of("서울 종로구"), texts(doc, "지역"));
		assertEquals(List.of("2026.12.20 ~ 2026.12.25"), texts(doc, "공연일"));
		assertEquals(List.of("VIP석 80,000원"), texts(doc, "티켓요금"));
		assertEquals(List.of("02-2148-0301"), texts(doc, "문의처"));
		assertEquals(List.of("http://ticket.example.com/301"), texts(doc, "관람URL"));
		// The line break in the description is expected to survive as \n.
		assertEquals(List.of("차이콥스키의 발레\n국립발레단 출연"), texts(doc, "작품정보"));
		assertEquals(List.of("/images/301_1.jpg", "/images/301_2.jpg"), texts(doc, "이미지"));
	}
	
	@Test
	void provinceOptions() throws Exception
	{
		Document doc = ask("/항목/지역");
		
		assertEquals("지역", ((Element) doc.getElementsByTagName("정보").item(0)).getAttribute("type"));
		assertEquals(List.of("서울", "부산"), texts(doc, "옵션"));
	}
	
	@Test
	void districtOptionsOfAProvince() throws Exception
	{
		// With a province as the last segment, the options are that province's districts and the
		// type attribute echoes it.
		Document doc = ask("/항목/부산");
		
		assertEquals("부산", ((Element) doc.getElementsByTagName("정보").item(0)).getAttribute("type"));
		assertEquals(List.of("해운대구", "중구"), texts(doc, "옵션"));
	}
	
	@Test
	void fieldOptions() throws Exception
	{
		Document doc = ask("/항목/분야");
		
		assertEquals("분야", ((Element) doc.getElementsByTagName("정보").item(0)).getAttribute("type"));
		assertEquals(List.of("연극", "음악", "무용", "미술", "건축", "영상", "문학", "축제문화공간"), texts(doc, "옵션"));
	}
	
	@Test
	@SuppressWarnings("unchecked")
	void cachingAnswersRepeatsAtOnceEvictsTheOldestAndExpiresAfterADay() throws Exception
	{
		driver_.setCaching(true);
		Document first = ask("/항목/지역");
		assertNotSame(Thread.currentThread(), answeredOn_);
		
		// 캐시에 있으면 request() 안에서 바로 답한다
		assertSame(first, ask("/항목/지역"));
		assertSame(Thread.currentThread(), answeredOn_);
		
		// 크기 1: 분야가 들어오면 지역은 나가고 다시 가져온다
		driver_.setCachSize(1);
		ask("/항목/분야");
		assertNotSame(first, ask("/항목/지역"));
		assertNotSame(Thread.currentThread(), answeredOn_);
		
		// 하루 지난 문서는 다시 가져온다
		Field map = PerformanceShowDriver.class.getDeclaredField("cachedUriAndDocMap_");
		map.setAccessible(true);
		((Map<String, JpicDocument>) map.get(driver_)).get("/항목/지역").timeGet().add(Calendar.DAY_OF_MONTH, -1);
		ask("/항목/지역");
		assertNotSame(Thread.currentThread(), answeredOn_);
	}
	
	@Test
	void mistakesAreRefusedOrAnsweredWithNull() throws Exception
	{
		// A driver without an owner is expected to refuse.
		assertFalse(new PerformanceShowDriver().request("/항목/지역"));
		
		// These URIs are expected to be accepted but answered with a null document.
		for (String uri : List.of("/세부사항/x", "/항목", "/공연목록/기타/햄릿", "/없는것/햄릿", "/공연목록"))
			assertNull(ask(uri), uri);
		
		// owner 가 onResponse 안에 있는 동안 다음 요청은 거절
		CompletableFuture<Void> inside = new CompletableFuture<Void>();
		CompletableFuture<Void> release = new CompletableFuture<Void>();
		// The owner signals entry, then blocks inside onResponse until release completes.
		driver_.setOwner((uri, doc) -> { inside.complete(null); release.join(); });
		assertTrue(driver_.request("/항목/분야"));
		inside.get(10, TimeUnit.SECONDS);
		// While the owner is still inside onResponse, a new request is expected to be refused.
		assertFalse(driver_.request("/항목/지역"));
		// Without this the worker thread would stay blocked in the owner.
		release.complete(null);
	}
}
