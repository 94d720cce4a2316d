// Stand-in for the culture portal (문화포털), an outside web server that can't be reached here.
// It serves the four pages that PerformanceShowDriverInfo names, each computed from its query over
// the performances in performances.tsv beside it. Start: CulturePortalServer <port>
package CulturePortal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import PrineTro.PerformanceShowDriverInfo;

public class CulturePortalServer
{
	/** 한 페이지의 공연 수 */
	private static final int PAGE_SIZE = 3;
	
	/** 분야 코드와 이름 */
	private static final String[][] FIELDS = { { "A000", "연극" }, { "B000", "음악" }, { "C000", "무용" },
		{ "D000", "미술" }, { "E000", "건축" }, { "G000", "영상" }, { "H000", "문학" }, { "J000", "축제문화공간" } };
	
	/** performances.tsv 의 한 줄 */
	private record Performance(String frac, String seq, String title, String code, String sido, String gugun,
		String place, String start, String end, String ticket, String phone, String viewUrl, String poster,
		String description) {}
	
	private final List<Performance> performances_ = new ArrayList<Performance>();
	private final PerformanceShowDriverInfo info_ = new PerformanceShowDriverInfo();
	
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("culture portal stand-in on http://localhost:" + server.getAddress().getPort());
	}
	
	/** port 에서 시작한 서버 (0 이면 빈 포트) */
	public static HttpServer start(int port) throws IOException
	{
		CulturePortalServer portal = new CulturePortalServer();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
			CulturePortalServer.class.getResourceAsStream("performances.tsv"), StandardCharsets.UTF_8)))
		{
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] c = line.split("\t");
				portal.performances_.add(new Performance(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8],
					c[9], c[10], c[11], c[12], c[13]));
			}
		}
		
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", portal::handle);
		server.start();
		return server;
	}
	
	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))
			{
				int equals = pair.indexOf('=');
				if (equals > 0)
					query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		
		String path = exchange.getRequestURI().getPath() + "?";
		String body;
		if (path.equals(info_.searchUrl()) || path.equals(info_.locationUrl()))
			body = listPage(query);
		else if (path.equals(info_.detailUrl()))
			body = detailPage(query);
		else if (path.equals(info_.itemUrl()))
			body = itemPage(query);
		else
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		
		byte[] bytes = ("<html><head><title>문화포털</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
	
	/** 검색과 지역 페이지: 키워드, 분야, 시도, 구군, 기간이 겹치는 공연의 한 페이지 (빈 값은 조건 없음) */
	private String listPage(Map<String, String> query)
	{
		String keyword = query.getOrDefault("ar_search_kw", "");
		String code = query.getOrDefault("ar_select_ccm_code", "");
		String sido = query.getOrDefault("ar_sido", "");
		String gugun = query.getOrDefault("ar_gugun_c", "");
		String sdate = digits(query.getOrDefault("ar_sdate", ""));
		String edate = digits(query.getOrDefault("ar_edate", ""));
		String cpage = query.getOrDefault("ar_cpage", "");
		int first = (cpage.isEmpty() ? 0 : Integer.parseInt(cpage) - 1) * PAGE_SIZE;
		String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		
		StringBuilder page = new StringBuilder("<ul class=\"imgList col4 scrap\">");
		int found = 0;
		for (Performance p : performances_)
		{
			if (!p.title().contains(keyword) || !(code.isEmpty() || p.code().equals(code))
				|| !(sido.isEmpty() || p.sido().equals(sido)) || !(gugun.isEmpty() || p.gugun().equals(gugun))
				|| !(sdate.isEmpty() || digits(p.end()).compareTo(sdate) >= 0)
				|| !(edate.isEmpty() || digits(p.start()).compareTo(edate) <= 0))
				continue;
			if (found++ < first || found > first + PAGE_SIZE)
				continue;
			String state = today.compareTo(digits(p.start())) < 0 ? "공연예정"
				: today.compareTo(digits(p.end())) > 0 ? "공연종료" : "공연중";
			page.append("<li><p class=\"img\"><a href=\"javascript:goView('" + p.frac() + "','" + p.seq() + "')\">")
				.append("<img src=\"" + p.poster() + "\"></a></p>")
				.append("<p class=\"txt\"><span>제목</span><a href=\"#\">" + p.title() + "</a></p>")
				.append("<p class=\"txt\"><span>날짜</span>" + p.start() + " ~ " + p.end() + "<span>" + state + "</span></p>")
				.append("<p class=\"txt\"><span>장소</span>" + p.place() + "</p></li>");
		}
		return page.append("</ul>").toString();
	}
	
	/** 상세 페이지: ar_frac, ar_seq 의 공연 (없으면 contentArea 가 없는 페이지) */
	private String detailPage(Map<String, String> query)
	{
		for (Performance p : performances_)
		{
			if (p.frac().equals(query.get("ar_frac")) && p.seq().equals(query.get("ar_seq")))
			{
				return "<div id=\"contentArea\"><div class=\"photoBg\"><img src=\"" + p.poster() + "\"></div>"
					+ "<div class=\"dataInfo\"><h2>" + p.title() + "</h2><table><tbody>"
					+ "<tr><th>공연일</th><td><strong>" + p.start() + " ~ " + p.end() + "</strong></td></tr>"
					+ "<tr><th>분야</th><td>" + fieldName(p.code()) + "</td></tr>"
					+ "<tr><th>관람URL</th><td><a href=\"" + p.viewUrl() + "\">" + p.viewUrl() + "</a></td></tr>"
					+ "<tr><th>티켓요금</th><td>" + p.ticket() + "</td></tr>"
					+ "<tr><th>지역</th><td>" + p.sido() + " " + p.gugun() + "</td></tr>"
					+ "<tr><th>장소</th><td>" + p.place() + "</td></tr>"
					+ "<tr><th>문의처</th><td>" + p.phone() + "</td></tr>"
					+ "</tbody></table></div></div><div class=\"db_con\">" + p.description() + "</div>";
			}
		}
		return "<p>공연 정보가 없습니다</p>";
	}
	
	/** 항목 페이지: 시도, ar_sido 의 구군, 분야 */
	private String itemPage(Map<String, String> query)
	{
		Set<String> sidos = new LinkedHashSet<String>();
		Set<String> guguns = new LinkedHashSet<String>();
		for (Performance p : performances_)
		{
			sidos.add(p.sido());
			if (p.sido().equals(query.get("ar_sido")))
				guguns.add(p.gugun());
		}
		
		StringBuilder page = new StringBuilder("<form class=\"boardSearch2 mTm\"><select id=\"ar_sido\">");
		for (String sido : sidos)
			page.append("<option>" + sido + "</option>");
		page.append("</select><select id=\"ar_gugun_c\">");
		for (String gugun : guguns)
			page.append("<option>" + gugun + "</option>");
		page.append("</select><ul class=\"radioList\">");
		for (String[] field : FIELDS)
			page.append("<li><input type=\"radio\"><label>" + field[1] + "</label></li>");
		return page.append("</ul></form>").toString();
	}
	
	private static String fieldName(String code)
	{
		for (String[] field : FIELDS)
		{
			if (field[0].equals(code))
				return field[1];
		}
		return "";
	}
	
	/** 날짜의 숫자만 (2026.12.01 -> 20261201) */
	private static String digits(String date)
	{
		return date.replaceAll("[^0-9]", "");
	}
}
