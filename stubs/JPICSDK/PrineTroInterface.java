// Stand-in for the JPIC SDK's driver contract (the host program's SDK, which can't be had here):
// only the members the host calls on a driver.
package JPICSDK;

public interface PrineTroInterface
{
	void setOwner(PrineTroOwnerInterface owner);
	
	PrineTroOwnerInterface getOwner();
	
	/** uri 를 요청한다. 받아들이면 true, 답은 owner 의 onResponse 로 온다 */
	boolean request(String uri);
	
	void setCaching(boolean isCachingOn);
	
	boolean isCachingOn();
	
	int getCachSize();
	
	void setCachSize(int size);
}
