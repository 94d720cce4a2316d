package PrineTro;

/**
 * 문화포털의 주소 정보.
 * 포털 주소는 시스템 속성 PrineTro.baseUrl 에서 읽고, 각 페이지 경로는 '?' 로 끝난다
 * (드라이버가 뒤에 "이름=값&" 을 붙인다).
 */
public class PerformanceShowDriverInfo
{
	/** 문화포털 주소 */
	public String baseUrl() { return System.getProperty("PrineTro.baseUrl", "http://www.culture.go.kr"); }
	
	/** 키워드 검색 페이지 */
	public String searchUrl() { return "/perform/search.do?"; }
	
	/** 지역 검색 페이지 */
	public String locationUrl() { return "/perform/location.do?"; }
	
	/** 공연 상세 페이지 */
	public String detailUrl() { return "/perform/detail.do?"; }
	
	/** 검색 항목(지역, 분야) 페이지 */
	public String itemUrl() { return "/perform/item.do?"; }
	
	@Override
	public String toString() { return baseUrl(); }
}
